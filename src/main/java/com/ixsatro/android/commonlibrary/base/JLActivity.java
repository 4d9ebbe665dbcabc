/*
 * Base activity that runs a fixed setup sequence in onCreate and wraps FragmentManager
 * transactions for adding, replacing, popping and inspecting fragments. A shared
 * freezeFragmentOperation flag is set once state has been saved and is cleared in onResume. While
 * the flag is set, add and replace requests for JLFragment instances are held in two parallel
 * queues, one for fragments and one for tags, instead of being committed, and onResume replays
 * them through rewindFragment. The back-stack methods use the same string as both fragment tag and
 * back-stack entry name, which lets popFragment and isFragmentOnTop find a fragment from the top
 * back-stack entry.
 */
package com.ixsatro.android.commonlibrary.base;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

/**
 * This is the Base Activity Controller to manage activities, in this controller below functionality can be achieved
 * 1. Extract Intent Data
 * 2. Add/Remove Fragment
 * 3. Replace Fragment in BackStack
 * 4. Clean up the resources
 * 5. Register Receiver and unRegister the receiver
 */
public abstract class JLActivity extends AppCompatActivity {


    /**
     * Cached in initObjects from getFragmentManager(); every fragment method below reads it, so
     * they only work once onCreate has run.
     */
    private FragmentManager          mFragmentManager;
    /**
     * Fragments whose transaction was requested while frozen, kept in step with mUncommittedTag so
     * the nth fragment pairs with the nth tag, and drained first-in first-out by rewindFragment.
     */
    private Queue<JLFragment>        mUncommittedFragment;
    private Queue<String>            mUncommittedTag;

    /**
     * True from onSaveInstanceState until the next onResume; while it is true, add and replace
     * calls queue JLFragment instances and popFragment does nothing.
     */
    public boolean freezeFragmentOperation = false;

    /**
     * On Creating the activity we create an object of the Fragment manager and unCommited Queue
     * initObjects() -- Create obj fragment manager
     * extractIntentData() override to read the intent data
     * initView() override this method to init view of the activity
     * initData() override this method to init data of the activity
     * registerReceiver()  to initialize the broadcast
     *
     * @param savedInstanceState
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initObjects comes first so that any fragment method called from the subclass hooks below
        // already finds the manager and the queues set.
        initObjects();
        // The subclass hooks run in a fixed order: intent data is read before views are built and
        // data is loaded, and the receiver is registered last, matched by unRegisterReceiver in
        // onDestroy.
        extractIntentData();
        initView();
        initData();
        registerReceiver();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag lets new add and replace calls commit directly; the replay that
        // follows commits whatever was queued while frozen.
        freezeFragmentOperation = false; //Allow the fragment operation
        rewindFragment();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered before cleanUp, the reverse of onCreate, where
        // registerReceiver runs last.
        unRegisterReceiver();
        cleanUp();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        Log.d("JLActivity","---- onSaveInstanceState -----");
        super.onSaveInstanceState(outState);
        // Set after super has saved the state; from here until onResume, add and replace calls go
        // to the queues.
        freezeFragmentOperation = true; //Do not allow any fragment operation
    }

    public Fragment getFragment(String backStackName){
        // Looks up by tag; the back-stack methods pass the back-stack name as the tag, so a
        // back-stack name works here.
        return mFragmentManager.findFragmentByTag(backStackName);
    }

    public boolean hasFragment(JLFragment previousFragment,String backStackName){
        Fragment backStackFragment = mFragmentManager.findFragmentByTag(backStackName);
        // Identity check: true only when the fragment registered under that tag is this very
        // instance, not merely one of the same class.
        if(backStackFragment != null && backStackFragment == previousFragment){
            return true;
        }
        return false;
    }

    public int noBackStackFragments(){
        // Counts back-stack entries only; fragments added through addFragment or replaceFragment
        // have no entry and are not counted.
        return mFragmentManager.getBackStackEntryCount();
    }

    public void popFragment(){
        Log.d("backStackTracing","popFragment:"+freezeFragmentOperation);
        // Skipped entirely once state is saved; unlike the add and replace methods, a pop is not
        // queued for later.
        if(!freezeFragmentOperation){ //Freeze operation only operate if any  onSaveInstanceState not called
            Log.d("popFragment","before pop backstack:"+mFragmentManager.getBackStackEntryCount());
            if(getFragmentManager().getBackStackEntryCount()>0){
                // popBackStackImmediate runs synchronously, so the count read just after it
                // already reflects the pop.
                mFragmentManager.popBackStackImmediate();
            }
            Log.d("popFragment","after pop backstack:"+mFragmentManager.getBackStackEntryCount());

            // The new top entry's name is used as a tag to find the fragment now showing, and its
            // onResume is invoked directly. Example: stack [List, Detail] becomes [List] and the
            // fragment tagged List gets onResume; if the stack is now empty, nothing is resumed.
            if(mFragmentManager.getBackStackEntryCount()>0){
                FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(mFragmentManager.getBackStackEntryCount()-1);
                String prevTag = backEntry.getName();
                if(mFragmentManager.findFragmentByTag(prevTag) !=null){
                    mFragmentManager.findFragmentByTag(prevTag).onResume();
                }
            }
        }
    }

    public boolean isFragmentOnTop(String backStackName){

        if(mFragmentManager.getBackStackEntryCount()>0){
             FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(mFragmentManager.getBackStackEntryCount()-1);
            String prevTag = backEntry.getName();
            // Case-insensitive match against the top entry's name, so Home and home count as the
            // same; backStackName must be non-null, and an empty back stack gives false.
            if(backStackName.equalsIgnoreCase(prevTag)){
                return true;
            }
        }

        return false;
    }

    public boolean isFragmentExist(int resId, Object fragClass){
        Fragment resIdFragment = mFragmentManager.findFragmentById(resId);
        // Reference comparison with whatever fragment currently occupies the container; it is also
        // true when the container is empty and null is passed.
        if(resIdFragment == fragClass){ //If the fragment on top of the holder is same as fragment class passed
            return true;
        }else{
            return false;
        }
    }

    /**
     * Adds the fragment and puts it on the back stack. Returns false if the top back stack entry
     * already has the same name or the fragment is null.
     * @param resId
     * @param fragment
     * @param backStackName
     * @param animationId
     */

    public boolean addFragmentBackStack(int resId, Fragment fragment,String backStackName, int[] animationId, boolean executePending) {

        boolean transactionApplied = false;
        if(fragment != null) {


                // Guards against pushing the same screen twice: if the top entry's name equals
                // backStackName ignoring case, nothing is committed or queued and false is
                // returned.
                if(mFragmentManager.getBackStackEntryCount()>0){
                    FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(mFragmentManager.getBackStackEntryCount()-1);
                    String prevTag = backEntry.getName();
                    if(backStackName.equalsIgnoreCase(prevTag)){
                        transactionApplied = false;
                        return transactionApplied;
                    }
                }


                // An already-added instance is removed first so the add below can add it again;
                // this remove uses commitAllowingStateLoss and runs even while frozen.
                if (fragment.isAdded()) {
                    //Remove the fragment if it is already added
                    mFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                }


            // The container id is stored before the freeze check so rewindFragment can replay a
            // queued fragment into it, and the JLFragment branches below add through
            // getPlaceHolderId, which now equals resId.
            if(fragment instanceof JLFragment)  ((JLFragment) fragment).setPlaceHolderId(resId);

           //-set transactions only when freeze fragment operation is false
            if(!freezeFragmentOperation){

                    // With executePending true, transactions committed earlier, such as the remove
                    // above, run synchronously before the add is built.
                    if(executePending) mFragmentManager.executePendingTransactions();


                    // Two ids set the enter and exit animations and four also set pop-enter and
                    // pop-exit; any other length, or null, adds without animation.
                    if (animationId != null) {

                        if (animationId.length == 2) {
                            mFragmentManager.beginTransaction().setCustomAnimations(animationId[0], animationId[1]).add(resId, fragment, backStackName).addToBackStack(backStackName).commit();
                        } else if (animationId.length == 4) {
                            mFragmentManager.beginTransaction().setCustomAnimations(animationId[0], animationId[1], animationId[2], animationId[3]).add(resId, fragment, backStackName).addToBackStack(backStackName).commit();
                        } else {

                            if (fragment instanceof JLFragment) {
                                mFragmentManager.beginTransaction().add(((JLFragment) fragment).getPlaceHolderId(), fragment, backStackName).addToBackStack(backStackName).commit();
                            } else {
                                mFragmentManager.beginTransaction().add(resId, fragment, backStackName).addToBackStack(backStackName).commit();
                            }

                        }
                    } else {
                        Log.d("JLActivity","---- addFragmentBackStack -----");
                        if (fragment instanceof JLFragment) {
                            mFragmentManager.beginTransaction().add(((JLFragment) fragment).getPlaceHolderId(), fragment, backStackName).addToBackStack(backStackName).commit();
                        }else {
                            mFragmentManager.beginTransaction().add(resId, fragment, backStackName).addToBackStack(backStackName).commit();
                        }
                    }
                } else { //Add into the queue this fragment will be added later when activity will become on resume, (actvity onresume)
                    // Only JLFragment instances are queued, because the replay needs
                    // getPlaceHolderId and isRemovable.
                    if (fragment instanceof JLFragment) {
                        mUncommittedFragment.add((JLFragment) fragment);
                        mUncommittedTag.add(backStackName);
                    }
                }

            // Reached both when the transaction was committed and when it was queued.
            transactionApplied = true;
        }else{
            transactionApplied = false;
        }


        return transactionApplied;
    }


    /**
     * Adds without a back-stack entry, so a pop does not undo it, and the tag serves only for
     * findFragmentByTag. The freeze, remove-first and animation rules match addFragmentBackStack,
     * but there is no duplicate check against the top entry and nothing is returned.
     */
    public void addFragment(int resId, Fragment fragment, String tag, boolean executePending, int[] animationId) {

        if(fragment != null ) {

            if (fragment.isAdded()) {
                //Remove the fragment if it is already added
                mFragmentManager.beginTransaction().remove(fragment).commit();
            }

            //-set transactions only when freeze fragment operation is false
            if(!freezeFragmentOperation){
                if(executePending) mFragmentManager.executePendingTransactions();

                if(fragment instanceof JLFragment) ((JLFragment) fragment).setPlaceHolderId(resId);

                if(animationId != null){
                    if(animationId.length == 2){
                        mFragmentManager.beginTransaction().setCustomAnimations(animationId[0], animationId[1]).add(resId, fragment, tag).commit();
                    }else if(animationId.length == 4){
                        mFragmentManager.beginTransaction().setCustomAnimations(animationId[0], animationId[1],animationId[2], animationId[3]).add(resId, fragment, tag).commit();
                    }else{
                        mFragmentManager.beginTransaction().add(resId, fragment, tag).commit();
                    }
                }else{
                    mFragmentManager.beginTransaction().add(resId, fragment, tag).commit();
                }

            }else if(fragment instanceof JLFragment){
                ((JLFragment) fragment).setPlaceHolderId(resId);
                mUncommittedFragment.add((JLFragment) fragment);
                mUncommittedTag.add(tag);
            }
        }
    }


    /**
     * replace removes every fragment in resId and adds this one, and addToBackStack(tag) lets a
     * pop undo it and bring the replaced fragments back. Unlike the add variants, the placeholder
     * id is stored only on the queued path.
     */
    public void replaceFragmentBackStack(int resId, JLFragment fragment, String tag, boolean executePending, int[] animationId) {

        if(fragment != null ) {

                if (fragment.isAdded()) {
                    //Remove the fragment if it is already added
                    mFragmentManager.beginTransaction().remove(fragment).commit();
                }

                //-set transactions only when freeze fragment operation is false
                if(!freezeFragmentOperation){

                    if(executePending) mFragmentManager.executePendingTransactions();

                    if(animationId != null){
                        if(animationId.length == 2){
                            mFragmentManager.beginTransaction().setCustomAnimations(animationId[0], animationId[1]).replace(resId, fragment, tag).addToBackStack(tag).commit();
                        }else if(animationId.length == 4){
                            mFragmentManager.beginTransaction().setCustomAnimations(animationId[0], animationId[1],animationId[2], animationId[3]).replace(resId, fragment, tag).addToBackStack(tag).commit();
                        }else{
                            mFragmentManager.beginTransaction().replace(resId, fragment, tag).addToBackStack(tag).commit();
                        }
                    }else{
                        mFragmentManager.beginTransaction().replace(resId, fragment, tag).addToBackStack(tag).commit();
                    }

            }else{
                // Stored so that rewindFragment knows which container to use for this fragment.
                fragment.setPlaceHolderId(resId);
                mUncommittedFragment.add(fragment);
                mUncommittedTag.add(tag);
            }
        }
    }



    /**
     * Like replaceFragmentBackStack but with no back-stack entry, so the replaced fragments cannot
     * be restored by a pop; here animationId comes before executePending in the parameter list.
     */
    public void replaceFragment(int resId, JLFragment fragment, String tag,int[] animationId,boolean executePending) {

        if(fragment != null ) {

            if (fragment.isAdded()) {
                //Remove the fragment if it is already added
                mFragmentManager.beginTransaction().remove(fragment).commit();
            }

            //-set transactions only when freeze fragment operation is false
            if(!freezeFragmentOperation){

                if(executePending) mFragmentManager.executePendingTransactions();

                if(animationId != null){
                    if(animationId.length == 2){
                        mFragmentManager.beginTransaction().setCustomAnimations(animationId[0], animationId[1]).replace(resId, fragment, tag).commit();
                    }else if(animationId.length == 4){
                        mFragmentManager.beginTransaction().setCustomAnimations(animationId[0], animationId[1],animationId[2], animationId[3]).replace(resId, fragment, tag).commit();
                    }else{
                        mFragmentManager.beginTransaction().replace(resId, fragment, tag).commit();
                    }
                }else{
                    mFragmentManager.beginTransaction().replace(resId, fragment, tag).commit();
                }

            }else{
                fragment.setPlaceHolderId(resId);
                mUncommittedFragment.add(fragment);
                mUncommittedTag.add(tag);
            }
        }
    }

    public void removeFragment(JLFragment fragment){
        // No freeze check here: the removal is committed at once whatever the saved-state flag
        // says.
        mFragmentManager.beginTransaction().remove(fragment).commit();
    }

    private void initObjects(){
        mUncommittedFragment = new LinkedList<>();
        mUncommittedTag = new LinkedList<>();
        mFragmentManager = getFragmentManager();
    }


    private void rewindFragment(){
        // Drains both queues together, first-in first-out. The replay ignores which method queued
        // the fragment. A removable fragment (the JLFragment default) is replaced into its
        // placeholder with a back-stack entry named by its tag, while a non-removable one is added
        // to its placeholder with no tag and no entry. For example, a fragment queued by
        // addFragment while frozen comes back as a replace with a back-stack entry when
        // isRemovable is true.
        while (!mUncommittedFragment.isEmpty()) {
            JLFragment uncommittedFragment = mUncommittedFragment.remove();
            String uncommittedTag = mUncommittedTag.remove();
            if (uncommittedFragment.isRemovable()) { //Removable fragments are replaced and put on the back stack
                FragmentTransaction fragTransaction = mFragmentManager.beginTransaction();
                fragTransaction.addToBackStack(uncommittedTag);
                fragTransaction.replace(uncommittedFragment.getPlaceHolderId(), uncommittedFragment, uncommittedTag);
                fragTransaction.commit();
            }else {
                FragmentTransaction fragTransaction = mFragmentManager.beginTransaction();
                fragTransaction.add(uncommittedFragment.getPlaceHolderId(), uncommittedFragment).commit();

            }
        }
    }



    /**
     * Called last in onDestroy, after unRegisterReceiver.
     */
    public abstract void cleanUp();

    public abstract void  extractIntentData();

    public abstract void  initView();

    public abstract void  initData();

    public abstract void  registerReceiver();

    public abstract void  unRegisterReceiver();
}
