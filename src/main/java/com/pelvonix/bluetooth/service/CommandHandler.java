/*
 * Serializes Bluetooth GATT commands per remote device address, with one queue per address for
 * central-role commands and a separate one for peripheral-role commands. Commands arrive as
 * EventBus events and are appended under mLock, and only the head of a queue is executed; the head
 * stays queued while it runs. An ExecuteCommandEvent removes the head and starts the next command,
 * preferring the same role and falling back to the other role's queue for that address. Write
 * failures, disconnects and a delayed timeout check drop queued commands and report the affected
 * message ids through MessageWriteFailedEvent.
 */
package com.pelvonix.bluetooth.service;

import com.pelvonix.bluetooth.commands.Command;
import com.pelvonix.bluetooth.commands.NotifyCharacteristicCommand;
import com.pelvonix.bluetooth.commands.ReadCharacteristicCommand;
import com.pelvonix.bluetooth.commands.ReadDescriptorCommand;
import com.pelvonix.bluetooth.commands.WriteCharacteristicCommand;
import com.pelvonix.bluetooth.commands.WriteDescriptorCommand;
import com.pelvonix.bluetooth.events.ExecuteCommandEvent;
import com.pelvonix.bluetooth.events.central.CommandTimedOutEvent;
import com.pelvonix.bluetooth.events.central.DisconnectedDeviceEvent;
import com.pelvonix.bluetooth.events.central.MessageWriteFailedEvent;
import com.pelvonix.bluetooth.events.central.WriteFailedEvent;
import com.pelvonix.bluetooth.events.peripheral.PeripheralDisconnectedEvent;
import com.pelvonix.bluetooth.utils.BleLogger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CommandHandler {

    /**
     * The random suffix gives each instance its own log tag, so output from several handlers can
     * be told apart.
     */
    private final String TAG = CommandHandler.class.getSimpleName() + new Random().nextInt();
    /**
     * The timeout task cancels its timer at the end of its first run, so this repeat interval is
     * never reached.
     */
    private final static int TIMEOUT_INTERVAL = 7000; //7seconds
    /**
     * Delay after a command starts before execute checks whether that command is still queued.
     */
    private final static int TIMEOUT_INITIAL_DELAY = 10000; //10seconds
    /**
     * Guards lookups and changes of both queue maps across the event handlers and the timeout
     * timer thread; execute itself is synchronized on the instance instead.
     */
    private final Object mLock = new Object();

    //Queue for Central mode commands
    private Map<String, Queue<Command>> mCommandQueue;
    //Queue for Peripheral mode commands
    private Map<String, Queue<Command>> mCommandQueuePeripheral;

    public CommandHandler() {
        mCommandQueue = new ConcurrentHashMap<>();
        mCommandQueuePeripheral = new ConcurrentHashMap<>();
        // Registers with priority 1 on the default bus; by EventBus's naming convention each
        // public onEvent method below becomes a subscriber, run on the posting thread.
        EventBus.getDefault().register(this, 1);
    }

    /**
     * Drops all pending commands without posting any failure events, then stops event delivery to
     * this instance.
     */
    public void cleanup() {
        mCommandQueue.clear();
        mCommandQueuePeripheral.clear();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each typed handler funnels into receiveCommand, because the bus dispatches by the event's
     * concrete class.
     */
    public void onEvent(NotifyCharacteristicCommand cmd) {
        receiveCommand(cmd);
    }

    public void onEvent(ReadCharacteristicCommand cmd) {
        receiveCommand(cmd);
    }

    public void onEvent(WriteCharacteristicCommand cmd) {
        receiveCommand(cmd);
    }

    public void onEvent(ReadDescriptorCommand cmd) {
        receiveCommand(cmd);
    }

    public void onEvent(WriteDescriptorCommand cmd) {
        receiveCommand(cmd);
    }

    /**
     * Receive command and run immediately if queue for this device is empty, or
     * just add to queue.
     */
    public void receiveCommand(Command cmd) {

        BleLogger.d(TAG, "EventBus Command received: " + cmd);

        //check mode peripheral/central
        Boolean isPeriphRole = (cmd.getBluetoothGatt() == null);

        if (cmd != null) {
            String toWhichDevice = "";
            if (!isPeriphRole) {
                if (cmd.getBluetoothGatt() != null) {
                    toWhichDevice = cmd.getBluetoothGatt().getDevice().getAddress();
                    // Queues are created lazily per address, and each is a ConcurrentLinkedQueue,
                    // so the timeout thread can iterate it while handlers add or remove entries.
                    if (!mCommandQueue.containsKey(toWhichDevice)) {
                        mCommandQueue.put(toWhichDevice, new ConcurrentLinkedQueue<Command>());
                    }
                }
            } else {
                if (cmd.getBluetoothDevice() != null) {
                    toWhichDevice = cmd.getBluetoothDevice().getAddress();
                    if (!mCommandQueuePeripheral.containsKey(toWhichDevice)) {
                        mCommandQueuePeripheral.put(toWhichDevice, new ConcurrentLinkedQueue<Command>());
                    }
                }
            }

            synchronized (mLock) {
                Queue<Command> mainQueue = null;
                Queue<Command> queueToCheckIfEmpty = null;
                if (isPeriphRole) {
                    mainQueue = mCommandQueuePeripheral.get(toWhichDevice);
                    queueToCheckIfEmpty = mCommandQueue.get(toWhichDevice);
                    BleLogger.i(TAG, "initialize PeripheralQueue primary:" + mainQueue + " secondary:" + queueToCheckIfEmpty);
                } else {
                    mainQueue = mCommandQueue.get(toWhichDevice);
                    queueToCheckIfEmpty = mCommandQueuePeripheral.get(toWhichDevice);
                    BleLogger.i(TAG, "initialize Central Queue primary:" + mainQueue + " secondary:" + queueToCheckIfEmpty);
                }

                if (null != mainQueue) {
                    mainQueue.add(cmd);

                    // Execution starts when the new command is the queue's sole entry, meaning
                    // nothing is running for this address and role; for example, adding to a queue
                    // of two just waits. Past 50 entries, every add executes the current head
                    // again rather than the new command.
                    if ((mainQueue.size() == 1) || (mainQueue.size() > 50)) {
                        // If the other role's queue for the same address is non-empty, its head is
                        // running, so the new command waits and executeNextCommand picks it up
                        // later.
                        if (queueToCheckIfEmpty != null && queueToCheckIfEmpty.size() > 0) {
                            BleLogger.d(TAG, "Secondary queue have commands.");
                        } else {
                            // element() leaves the command in the queue; it is removed only when
                            // its completion, write failure, timeout or disconnect is handled.
                            Command commandToExecute = mainQueue.element();
                            execute(commandToExecute);
                        }
                    }
                }
            }
        }


    }

    /**
     * Treats the running head for this address and role as finished: it is removed and the next
     * command is started while mLock is still held, so receiveCommand cannot start another command
     * in between.
     */
    public void onEvent(ExecuteCommandEvent event) {
        BleLogger.d(TAG, "EventBus exceuted Command received: " + event);
        String forWhichDevice = event.getDevice();
        Queue<Command> commandsQueue = null;
        Queue<Command> secondaryQueue = null;
        synchronized (mLock) {
            if (event.isPeripheralMode()) {
                commandsQueue = mCommandQueuePeripheral.get(forWhichDevice);
                secondaryQueue = mCommandQueue.get(forWhichDevice);
            } else {
                commandsQueue = mCommandQueue.get(forWhichDevice);
                secondaryQueue = mCommandQueuePeripheral.get(forWhichDevice);
            }

            BleLogger.d(TAG,
                    "executing queue in for device: " + forWhichDevice + " queue size: " + mCommandQueuePeripheral.size());
            if (commandsQueue != null) {
                BleLogger.d(TAG,
                        "Cleaning queue in for device: " + forWhichDevice + " queue size: " + commandsQueue.size());
                // The isEmpty check keeps remove() from throwing NoSuchElementException when the
                // queue was already emptied, for example by a write failure.
                if (!commandsQueue.isEmpty()) {
                    commandsQueue.remove();
                }
            }

            executeNextCommand(commandsQueue, secondaryQueue);
        }

    }

    /**
     * Starts the head of the primary queue, otherwise the head of the secondary queue, otherwise
     * nothing; neither head is removed here. Both callers hold mLock.
     */
    private void executeNextCommand(final Queue<Command> commandsQueue, final Queue<Command> secondaryQueue) {

        if (commandsQueue != null && commandsQueue.size() > 0) {
            BleLogger.i(TAG, "Executing next command from primaryQueue.");
            Command commandToExecute = commandsQueue.element();
            execute(commandToExecute);
        } else if (secondaryQueue != null && secondaryQueue.size() > 0) {
            BleLogger.i(TAG, "Executing next command from secondaryQueue.");
            Command commandToExecute = secondaryQueue.element();
            execute(commandToExecute);
        } else {
            BleLogger.i(TAG, "All Queues are empty.");
        }

    }

    /**
     * Runs the command, then schedules a check TIMEOUT_INITIAL_DELAY later on a new Timer thread:
     * if the same command (by equals) is still in any central queue, that device's whole queue is
     * treated as timed out.
     */
    private synchronized void execute(final Command cmd) {

        BleLogger.i("NotifyCharacteristicCommand", "Command execute");

        cmd.execute();

        if (cmd.getBluetoothGatt() != null || cmd.getBluetoothDevice() != null) {

            // If the command is still queued after the delay, treat it as timed out
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Boolean exit = false;
                    String deviceCommandsQueue;
                    // Only central queues are scanned, and the first matching queue ends the
                    // search.
                    for (String deviceCommandsQueueString : mCommandQueue.keySet()) {

                        deviceCommandsQueue = deviceCommandsQueueString;
                        Queue<Command> cmdList = mCommandQueue.get(deviceCommandsQueue);

                        for (Command c : cmdList) {
                            if (!c.equals(cmd)) {
                                continue;
                            }

                            BleLogger.d(TAG, "Command timed out: " + cmd.toString());
                            // A command found in a central queue was added there because it had a
                            // GATT client, so getBluetoothGatt is non-null here.
                            EventBus.getDefault().post(new CommandTimedOutEvent(c.getBluetoothGatt().getDevice(), c.getBluetoothGatt()));

                            synchronized (mLock) {
                                // The whole queue is dropped, including commands that never ran,
                                // and their write message ids are reported as failed.
                                Queue<Command> p = mCommandQueue.remove(deviceCommandsQueue);
                                if (p != null && p.size() > 0) {
                                    BleLogger.i(TAG, "All commands for disconnected device removed!");
                                    raiseMessageFailedEvent(p);
                                }
                            }
                            exit = true;
                            break;
                        }

                        if (exit) {
                            break;
                        }
                    }
                    // Cancelling at the end of the first run stops the repeating schedule and lets
                    // the timer thread end, whether or not a timeout was found.
                    timer.cancel();
                    timer.purge();
                }

            }, TIMEOUT_INITIAL_DELAY, TIMEOUT_INTERVAL);
        }
    }

    /**
     * Peripheral queues are dropped silently; unlike central disconnects, no
     * MessageWriteFailedEvent is posted.
     */
    public void onEvent(PeripheralDisconnectedEvent event) {
        BleLogger.d(TAG, "EventBus onPeripheralDisconnectedEvent!: " + event);
        String deviceCommandsQueue = event.getDevice().getAddress();
        synchronized (mLock) {
            mCommandQueuePeripheral.remove(deviceCommandsQueue);
        }
    }

    public void onEvent(WriteFailedEvent event) {
        BleLogger.d(TAG, "EventBus Write failed for device: " + event.getDeviceAddress());
        String deviceCommandsQueue = event.getDeviceAddress();
        synchronized (mLock) {
            if (mCommandQueue.containsKey(deviceCommandsQueue)) {
                Queue<Command> commandsQueue = mCommandQueue.get(deviceCommandsQueue);
                // The head is the command that was running, so poll takes it off as the failed
                // one.
                Command failureCommand = commandsQueue.poll();
                String commandMessageId = null;

                //Get the messageId of the failed command, then remove all queued commands with this messageId
                if (failureCommand instanceof WriteCharacteristicCommand) {
                    commandMessageId = ((WriteCharacteristicCommand) failureCommand).getMessageId();
                }

                // Example: for the queue [W(a), W(a), W(b)], the head W(a) is polled, the other
                // W(a) is removed and a failure for a is posted, which leaves W(b) to run next. A
                // failed command without a message id is the only one dropped, and no event is
                // posted.
                if (commandMessageId != null) {
                    Iterator iter = commandsQueue.iterator();
                    Command c = null;
                    while (iter.hasNext()) {
                        c = (Command) iter.next();
                        if (c instanceof WriteCharacteristicCommand) {
                            String messageId = ((WriteCharacteristicCommand) c).getMessageId();

                            if (commandMessageId.equalsIgnoreCase(messageId)) {
                                BleLogger.d(TAG, "Command removed: " + c);
                                // Removing through the queue during iteration works because a
                                // ConcurrentLinkedQueue iterator is weakly consistent.
                                commandsQueue.remove(c);
                            }
                        }
                    }
                    EventBus.getDefault().post(new MessageWriteFailedEvent(commandMessageId));
                }

                // Starts the next central command, or a peripheral one for the same address if the
                // central queue is now empty.
                executeNextCommand(commandsQueue, mCommandQueuePeripheral.get(deviceCommandsQueue));
            } else {
                // No queue exists for this address, so nothing is removed or started.
                BleLogger.e(TAG, "ERROR: Queue empty");
            }
        }
    }

    public void onEvent(DisconnectedDeviceEvent event) {
        BleLogger.d(TAG, "EventBus Device disconnected!: " + event);
        String deviceCommandsQueue = event.getDevice().getAddress();
        synchronized (mLock) {
            // All pending central commands for the device, including the running head, are
            // discarded and their write message ids are reported.
            Queue<Command> p = mCommandQueue.remove(deviceCommandsQueue);
            if (p != null && p.size() > 0) {
                BleLogger.i(TAG, "All commands for disconnected device removed!");
                raiseMessageFailedEvent(p);
            }
        }
    }

    /**
     * Collects the non-null message ids of every queued write in queue order, keeping duplicates,
     * and posts one event only if at least one id was found; for example, [W(a), Read, W(null)]
     * yields [a].
     */
    private void raiseMessageFailedEvent(Queue<Command> queue) {
        List<String> listOfIds = new ArrayList<String>();
        String messageId;

        for (Command command : queue) {
            if (command instanceof WriteCharacteristicCommand) {
                WriteCharacteristicCommand writeCharacteristicCommand = (WriteCharacteristicCommand) command;
                messageId = writeCharacteristicCommand.getMessageId();
                if (messageId != null)
                    listOfIds.add(((WriteCharacteristicCommand) command).getMessageId());
            }
        }

        if (listOfIds.size() > 0) {
            EventBus.getDefault().post(new MessageWriteFailedEvent(listOfIds));
        }
    }
}
