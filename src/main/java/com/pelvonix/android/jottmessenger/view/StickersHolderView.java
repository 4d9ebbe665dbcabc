/*
 * Builds the sticker picker: a header list of packs, a three-column grid of all pack stickers and
 * a grid of recently used stickers, with only one grid visible at a time. Pack data comes from a
 * static cache filled from the local database, or from the server when no packs exist or an update
 * is due. loadStickerPacks then attaches locally stored stickers, queues missing or outdated packs
 * for a background download and feeds both adapters. Scrolling the grid moves the header
 * selection, choosing a header scrolls the grid, and a tapped sticker goes to the Listener.
 */
package com.pelvonix.android.jottmessenger.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.RecentStickerAdapter;
import com.pelvonix.android.jottmessenger.adapter.StickerPacksAdapter;
import com.pelvonix.android.jottmessenger.adapter.StickersAdapter;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.StickerManager;
import com.pelvonix.android.jottmessenger.db.StickerPackManager;
import com.pelvonix.android.jottmessenger.model.Sticker;
import com.pelvonix.android.jottmessenger.model.StickerPack;
import com.pelvonix.android.jottmessenger.model.response.StickerPacksResponse;
import com.pelvonix.android.jottmessenger.task.DownloadStickerPackTask;
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.NetworkUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.droidparts.util.L;

/**
 * The Layout for sticker picker, showing stickers three per row.
 */
public class StickersHolderView extends SlidingRelativeLayout implements DownloadStickerPackTask.Listener,
        StickersAdapter.Listener, RecentStickerAdapter.Listener, AdapterView.OnItemClickListener {

    public interface Listener {
        void sendSticker(String packId, String stickerId);
    }

    /**
     * Static, so it outlives any one view. Later instances skip the database read while it is
     * non-empty, and loadStickerPacks sorts and fills this same list in place when it is passed
     * in.
     */
    private static List<StickerPack> mCurrentStickerPacks = new ArrayList<>();

    private ListView stickerHeadersList;
    private RecyclerView stickersList;
    private RecyclerView recentList;
    /**
     * An AsyncTask can run at most once, so each instance can start only one batch of pack
     * downloads.
     */
    private DownloadStickerPackTask downloadStickerPackTask;

    private StickersAdapter stickersAdapter;
    private StickerPacksAdapter packsAdapter;
    private GridLayoutManager layoutManager;
    private ProgressBar progressBar;
    private StickerPackManager stickerPackManager = StickerPackManager.getInstance();
    private StickerManager stickerManager = StickerManager.getInstance();
    private SimpleTopOffsetDecoration simpleDecoration;
    private List<Sticker> mRecentSticker = new ArrayList<>();
    private GridLayoutManager recentLayoutManager;
    /**
     * Static but reassigned by every init, so it refers to the adapter of the most recently built
     * picker.
     */
    private static RecentStickerAdapter recentStickerAdapter;
    private Listener mListener;
    private boolean mIsInitialized = false;
    private View draggerView;

    public StickersHolderView(Context context) {
        super(context);
        init(context);
    }

    public StickersHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StickersHolderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context ctx) {
        Log.d("StickersHolderView", "init");
        LayoutInflater.from(ctx).inflate(R.layout.layout_stickers_holder, this, true);
        stickerHeadersList = (ListView) findViewById(R.id.list_sticker_headers);
        stickersList = (RecyclerView) findViewById(R.id.list_stickers);
        recentList = (RecyclerView) findViewById(R.id.list_recent);
        draggerView = findViewById(R.id.view_dragger);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        stickersAdapter = new StickersAdapter(ctx, this);
        recentStickerAdapter = new RecentStickerAdapter(ctx, this);
        packsAdapter = new StickerPacksAdapter(ctx);
        layoutManager = new GridLayoutManager(ctx, 3);
        recentLayoutManager = new GridLayoutManager(ctx, 3);
        simpleDecoration = new SimpleTopOffsetDecoration();

        if (mCurrentStickerPacks.size() == 0) {
            Log.d("StickersHolderView","loading...");
            mCurrentStickerPacks = stickerPackManager.getAllStickerPacks();
        }
        Log.d("StickersHolderView","loading..."+mCurrentStickerPacks.size());
        mRecentSticker = stickerManager.getRecentStickers();
        downloadStickerPackTask = new DownloadStickerPackTask(this);

        show(false);
        // The grid has three spans: a view type 0 sticker takes one span, and types 1 and 2 fill a
        // whole row. For example, a pack header followed by seven stickers lays out as one full
        // row, then rows of 3, 3 and 1.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanSize;
                switch (stickersAdapter.getItemViewType(position)) {
                    case 0:
                        // single sticker cell
                        spanSize = 1;
                        break;
                    case 1:
                    case 2:
                        // full-width rows
                        spanSize = 3;
                        break;
                    default:
                        spanSize = 0;
                }
                return spanSize;
            }
        });
        recentLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanSize;
                switch (recentStickerAdapter.getItemViewType(position)) {
                    case 0:
                        // single sticker cell
                        spanSize = 1;
                        break;
                    case 1:
                        // full-width row
                        spanSize = 3;
                        break;
                    default:
                        spanSize = 0;
                }
                return spanSize;
            }
        });

        stickerHeadersList.setAdapter(packsAdapter);
        stickerHeadersList.setOnItemClickListener(this);

        stickersList.setAdapter(stickersAdapter);
        stickersList.setLayoutManager(layoutManager);
        stickersList.addItemDecoration(simpleDecoration);
        stickersList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                StickerPack pack = null;
                // Scrolling down picks the pack of the last fully visible item and scrolling up
                // picks the first, so the header follows the edge where new content enters; a dy
                // of 0 leaves the selection alone.
                int firstVis = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastVis = layoutManager.findLastCompletelyVisibleItemPosition();
                if (dy > 0) {
                    pack = stickersAdapter.getStickerPackAtPosition(lastVis);
                }
                if (dy < 0) {
                    pack = stickersAdapter.getStickerPackAtPosition(firstVis);
                }
                if (pack != null) {
                    packsAdapter.setSelectedPack(pack.packId);
                    // Selected positions 0 and 1 both scroll the header list to the top; from 2
                    // on, it scrolls to the selected header.
                    stickerHeadersList.smoothScrollToPosition(packsAdapter.getSelectedPosition() > 1 ?
                            packsAdapter.getSelectedPosition() : 0);
                }

            }
        });
        recentStickerAdapter.setStickers(mRecentSticker);
        recentList.setAdapter(recentStickerAdapter);
        recentList.setLayoutManager(recentLayoutManager);
        recentList.addItemDecoration(simpleDecoration);
        // Initial state: recent grid shown, pack grid hidden, and the progress bar visible until
        // packs are loaded.
        ViewUtil.setGone(true, stickersList);
        ViewUtil.setGone(false, recentList);
        ViewUtil.setGone(false, progressBar);
        Log.d("stickerHoldr","init holderView");
        // The server is asked only when connected; offline, the cached packs are used even if they
        // are empty or stale.
        if ((mCurrentStickerPacks==null || mCurrentStickerPacks.size()<1 ||
                UserPrefs.getInstance().shouldUpdateStickerPacks()) && NetworkUtil.isConnected()) {

            // Fetch from the server when no local packs exist or an update is due; otherwise use the local database.

            ManagerFactory.getSharedContext().getNetworkCallManager().stickerPacks(
                    new JLResponseManagerListener<StickerPacksResponse>() {
                        @Override
                        public void onResponse(StickerPacksResponse success) {
                            Log.d("StickersHolderView","server return..."+success.packs.size());
                            Log.d("StickersHolderView","database return..."+stickerPackManager.getAllStickerPacks().size());
                            loadStickerPacks(success.packs, true, success.base);
                            ViewUtil.setGone(true, progressBar);
                        }

                        @Override
                        public StickerPacksResponse parseResponse(String data) {
                            // Every "id": key in the body, nested objects included, is renamed to
                            // "packId": before parsing. The pattern has no regex metacharacters,
                            // so it matches literally.
                            String modified = data.replaceAll("\"id\":", "\"packId\":");
                            return JottContextWrapper.readValue(modified, StickerPacksResponse.class);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ViewUtil.setGone(true, progressBar);
                            // On failure the cached packs are shown without rewriting the
                            // database.
                            if (mCurrentStickerPacks != null) {
                                loadStickerPacks(mCurrentStickerPacks, false, null);
                            }
                        }
                    });
        } else {
            ViewUtil.setGone(true, progressBar);
            loadStickerPacks(mCurrentStickerPacks, false, null);
        }
        mIsInitialized = true;
    }


    public void start() {
    }

    /**
     * Sorts the given list in place, attaches stored stickers to packs that are current locally,
     * and queues at most five missing or outdated packs for download. needReload is true only for
     * a server response, which then replaces the stored packs and passes the base URL along.
     */
    private void loadStickerPacks(List<StickerPack> stickerPacks, boolean needReload, String baseUrl) {

        StickerPack[] needUpdate = new StickerPack[stickerPacks.size()];
        int countPacksNeedUpdate = 0;
        Collections.sort(stickerPacks);
        for (StickerPack remoteStickerPack : stickerPacks) {
            // skip a pack that already has its stickers
            if(remoteStickerPack.stickers.size() != 0) continue;

            List<Sticker> stickersFromPack = stickerManager.getStickersFromPack(remoteStickerPack.packId);
            StickerPack localStickerPack = stickerPackManager.getStickerPackForId(remoteStickerPack.packId);
            // Outdated means the stored updatedTime differs from this one; an empty stored sticker
            // list counts as missing.
            if (stickersFromPack == null || stickersFromPack.size() < 1 ||
                    localStickerPack == null || localStickerPack.updatedTime != remoteStickerPack.updatedTime) {
                // sticker pack missing or outdated in local database.

                if(countPacksNeedUpdate < 5) {
                    needUpdate[countPacksNeedUpdate] = remoteStickerPack;
                    countPacksNeedUpdate++;
                    Log.d("StickersHolderView", "add one more sticker pack to download.");
                } else {
                    break;
                }
            } else {
                // Add the sticker to the pack.
                remoteStickerPack.stickers = stickersFromPack;
            }
        }
        Log.d("StickersHolderView","number of packs need to update:"+countPacksNeedUpdate);
        // execute is allowed only while the task is PENDING, so it starts at most once per
        // instance; stale packs found by a later call are not downloaded by this instance.
        if (countPacksNeedUpdate > 0
                && !downloadStickerPackTask.getStatus().equals(AsyncTask.Status.FINISHED)
                && !downloadStickerPackTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            downloadStickerPackTask.execute(needUpdate);
        }
        // The sync time is recorded only when fewer than four packs were queued: with 3 it is
        // recorded, with 4 or 5 it is not.
        if (countPacksNeedUpdate < 4) {
            UserPrefs.getInstance().updateLastSyncStickerPacksTime();
        }
        stickersAdapter.setPacks(stickerPacks);
        packsAdapter.setPacks(stickerPacks);
        if (needReload) {
            // replace the locally stored packs with these.
            stickerPackManager.cleanUp();
            stickerPackManager.insertOrUpdate(stickerPacks, baseUrl);
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void cancelStickerDownload() {
        if (downloadStickerPackTask != null) {
            // Passing true lets the running download thread be interrupted.
            downloadStickerPackTask.cancel(true);
        }
    }

    @Override
    public void doneDownloadingStickers(List<Sticker> stickers, String packId) {
        Log.d("StickersHolderView", "adding stickers to pack:"+stickers.size()+" packid:"+packId);
        stickersAdapter.addStickers(stickers, packId);
    }

    @Override
    public void onClickSticker(Sticker sticker, boolean recent) {
        L.i("Send sticker with ID - " + sticker.stickerId);
        // Only picks from the pack grid are recorded as uses; picks from the recent grid are sent
        // without being recorded again.
        if(!recent) {
            stickerManager.useSticker(sticker.stickerId);
        }
        if (mListener != null) {
            mListener.sendSticker(sticker.packId, sticker.stickerId);
        }
        // The recent grid is redrawn after every pick, from either grid.
        recentStickerAdapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int last = packsAdapter.getSelectedPosition();
        packsAdapter.setSelected(position);
        // Header position 0 is the recent tab: it shows the recent grid and resets the pack grid
        // to the top. Any other header shows the pack grid at that pack.
        if (position > 0) {
            // Tapping the header that was already selected changes nothing.
            if (last == packsAdapter.getSelectedPosition()) {
                return;
            }
            ViewUtil.setGone(false,stickersList);
            ViewUtil.setGone(true,recentList);
            StickerPack packAtPosition = (StickerPack) packsAdapter.getItem(position);
            // The flag is true when moving to a header further down the list, telling the adapter
            // the jump goes forward.
            int positionOfStickerPack = stickersAdapter.getPositionOfStickerPack(packAtPosition.packId,
                    last < packsAdapter.getSelectedPosition());

            layoutManager.scrollToPosition(positionOfStickerPack);
        } else {
            layoutManager.scrollToPosition(0);
            ViewUtil.setGone(true,stickersList);
            ViewUtil.setGone(false,recentList);
        }
    }

    /**
     * Opens the pack grid at a given sticker: the pack's header is selected and the grid is
     * scrolled to that sticker's position.
     */
    public void stickerClicked(String packId, String stickerPos) {
        ViewUtil.setGone(false,stickersList);
        ViewUtil.setGone(true,recentList);
        packsAdapter.setSelectedPack(packId);
        int positionOfSticker = stickersAdapter.getPositionOfSticker(packId, stickerPos);
        layoutManager.scrollToPosition(positionOfSticker);
    }

    /**
     * Adds a 60 dp top gap to the top of a grid. Item 0 always gets it; items 1 and 2 get it only
     * when they are single cells (type 0), which in a three-span grid can sit beside item 0. The
     * same instance serves both grids and reads each grid's own adapter.
     */
    private class SimpleTopOffsetDecoration extends RecyclerView.ItemDecoration {

        public SimpleTopOffsetDecoration() {
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int itemPosition = parent.getChildAdapterPosition(view);

            if (itemPosition == 0) {
                outRect.top = CameraUtil.dpToPx(getContext(), 60);
            }
            if (itemPosition == 1 || itemPosition == 2) {
                int viewType = parent.getAdapter().getItemViewType(itemPosition);
                // stickers sharing the first row also get the top offset
                if (viewType == 0) {
                    outRect.top = CameraUtil.dpToPx(getContext(), 60);
                }
            }
        }
    }

}
