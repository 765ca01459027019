/*
 * Drives the breath-test screen: it binds the layout's views, picks either the gen 1 or the gen 2
 * device view from the host activity, and rewrites the top and middle texts whenever the device
 * state changes. onViewCreated wires everything and then calls onDeviceChanged with the current
 * Bluetooth device state. onDeviceChanged passes the device to both state views, stores its state
 * and calls updateStateViews, which maps that state to titles, bodies and visibilities. The cancel
 * button and humidity indicator pass user taps on to the host activity's dialogs. onDestroy stops
 * the gen 2 view's timer.
 */
package com.prirovo.healthcare.BreathTest;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.healthcare.BreathArcsView;
import com.prirovo.healthcare.DataTypes.Device;
import com.prirovo.healthcare.DataTypes.Test;
import com.prirovo.healthcare.R;

import device.BreathDevice;

import app.dialogs.CondensationWarningDialog;

import java.util.Timer;

import kotlin.NoWhenBranchMatchedException;

import repository.DeviceLookup;

/**
 * All view fields stay null until onViewCreated runs, and the fragment does not clear them
 * afterwards. Every access is null-checked, so these methods do nothing harmful if called before
 * the view exists. Visibility values are the Android View constants: 0 is VISIBLE and 8 is GONE.
 */
public final class BreathTestFragment extends Fragment {

    /**
     * Copied from the host activity in onViewCreated and false by default. It selects which device
     * view is shown and which branch of updateStateViews runs.
     */
    private boolean isGen2;

    private ImageView topImage;
    private TextView topTitle;
    private TextView topBody;

    /**
     * Hidden until showHumidityIndicator makes it visible and clickable.
     */
    private ImageView humidityIndicator;


    private TextView midTitle;
    private TextView midBody;

    /**
     * Hidden at the start of every updateStateViews call. It is shown again only in the gen 1
     * Breathing state outside practice mode.
     */
    private TextView cancelButton;

    private DeviceStateViewGen1 gen1DeviceView;
    private DeviceStateViewGen2 gen2DeviceView;

    /**
     * Last state received through onDeviceChanged. Null means no device, which updateStateViews
     * treats as "connecting".
     */
    private BreathDevice.DeviceState deviceState;

    /**
     * Passing the layout id lets the Fragment base class inflate the view itself, so no
     * onCreateView override is needed.
     */
    public BreathTestFragment() {
        super(R.layout.fragment_new_breath_test);
    }

    /**
     * Tapping the humidity indicator first stores false under "Should show condensation dialog".
     * It then shows the condensation storage warning. The cast requires the host
     * activity to be an AppCompatActivity.
     */
    private static final void onHumidityClick(BreathTestFragment fragment,
                                              View view) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the dialog is not held up by the write.
        PreferenceManager.getDefaultSharedPreferences(fragment
                .getActivity())
                .edit()
                .putBoolean("Should show condensation dialog",
                        false)
                .apply();
        AppUtils.showDialog((AppCompatActivity) fragment
                .getActivity(),
                CondensationWarningDialog
                        .newInstance(CondensationWarningDialog.WarningType.storage));
    }

    public final TextView getCancelButton() {
        return this.cancelButton;
    }

    public final void setIsGen2(boolean isGen2) {
        this.isGen2 = isGen2;
    }

    public final TextView getMidBody() {
        return this.midBody;
    }

    public final TextView getMidTitle() {
        return this.midTitle;
    }

    public final TextView getTopBody() {
        return this.topBody;
    }

    public final TextView getTopTitle() {
        return this.topTitle;
    }

    public final boolean isGen2() {
        return this.isGen2;
    }

    /**
     * Turns the calibration graph off before resetting, so a reset arc does not go on showing the
     * graph. Does nothing when there is no gen 1 view or it has no arc.
     */
    public final void resetBreathArc() {
        BreathArcsView breathArc;
        if (this.gen1DeviceView == null) {
            breathArc = null;
        } else {
            breathArc = this.gen1DeviceView.getGen1BreathArc();
        }

        if (breathArc != null) {
            breathArc.canShowCalibrationGraph = false;
        }

        if (this.gen1DeviceView != null) {
            BreathArcsView gen1BreathArc = this.gen1DeviceView.getGen1BreathArc();
            if (gen1BreathArc != null) {
                gen1BreathArc.reset();
            }
        }

    }

    /**
     * Only the gen 1 arc has this flag. On the gen 2 path, or before the views are bound, the call
     * has no effect.
     */
    public final void setBreathArcEnabled(boolean enabled) {
        BreathArcsView breathArc;
        if (this.gen1DeviceView == null) {
            breathArc = null;
        } else {
            breathArc = this.gen1DeviceView.getGen1BreathArc();
        }

        if (breathArc != null) {
            breathArc.canShowCalibrationGraph = enabled;
        }
    }

    /**
     * Returns null when the fragment is detached or hosted by another activity type. Callers treat
     * null as "not practice" and as "no current test".
     */
    public final BreathActivity getBreathActivity() {
        FragmentActivity fragmentActivity = this.getActivity();
        BreathActivity breathActivity;
        if (fragmentActivity instanceof BreathActivity) {
            breathActivity = (BreathActivity) fragmentActivity;
        } else {
            breathActivity = null;
        }

        return breathActivity;
    }

    public final DeviceStateViewGen1 getGen1DeviceView() {
        return this.gen1DeviceView;
    }

    public final DeviceStateViewGen2 getGen2DeviceView() {
        return this.gen2DeviceView;
    }

    /**
     * Each call sets a new click listener that replaces the previous one, so repeated calls do not
     * stack handlers.
     */
    public final void showHumidityIndicator() {
        View indicator = this.humidityIndicator;
        if (indicator != null) {
            indicator.setVisibility(0);
        }

        ImageView clickableIndicator = this.humidityIndicator;
        if (clickableIndicator != null) {
            clickableIndicator.setOnClickListener(clicked -> onHumidityClick(this, clicked));
        }

    }

    /**
     * Rebuilds the visible texts from deviceState alone, so it can be called again at any time and
     * still give the same result. The local handled flag records whether a state branch filled the
     * screen. When it is false, the shared connecting fallback at the end takes over.
     */
    public final void updateStateViews() {
        TextView textView = this.cancelButton;
        if (textView != null) {
            // Reset first, because only one branch below turns the cancel button back on. Every
            // other state leaves it hidden.
            textView.setVisibility(8);
        }

        boolean handled;
        if (this.deviceState != null) {
            BreathDevice.DeviceState state = this.deviceState;
            // The gen 2 branch gives every state its own texts. A state not listed reaches the
            // default case and throws, so a new enum value needs a case here.
            if (this.isGen2()) {
                switch (state) {
                    // Warming up uses both middle lines for a "please wait" overlay and hides the
                    // top body.
                    case WarmingUp:
                        textView = this.getTopTitle();
                        if (textView != null) {
                            textView.setText(R.string.breath_test_title_warming_up);
                        }

                        textView = this.getMidTitle();
                        if (textView != null) {
                            textView.setText(R.string.breath_activity_overlay_please_wait);
                        }

                        textView = this.getMidBody();
                        if (textView != null) {
                            textView.setText(R.string.breath_activity_overlay_warming_up);
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        textView = this.getMidTitle();
                        if (textView != null) {
                            textView.setVisibility(0);
                        }

                        textView = this.getMidBody();
                        if (textView != null) {
                            textView.setVisibility(0);
                        }

                        handled = true;
                        break;
                    // From here through the post-test states, the middle overlay is hidden and the
                    // top body carries the step-by-step instructions.
                    case WarmedUp:
                        textView = this.getTopTitle();
                        if (textView != null) {
                            textView.setText(R.string.breath_test_title_ready);
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setText(R.string.breath_test_instructions_gen2_p1);
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setVisibility(0);
                        }

                        textView = this.getMidTitle();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        textView = this.getMidBody();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        handled = true;
                        break;
                    case Countdown:
                        textView = this.getTopTitle();
                        if (textView != null) {
                            textView.setText(R.string.breath_test_title_hold_breath);
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setText(R.string.breath_test_instructions_gen2_p2);
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setVisibility(0);
                        }

                        textView = this.getMidTitle();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        textView = this.getMidBody();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        handled = true;
                        break;
                    // WaitingForTrigger and Breathing show the same instruction text and differ
                    // only in their titles.
                    case WaitingForTrigger:
                        textView = this.getTopTitle();
                        if (textView != null) {
                            textView.setText(R.string.breath_test_title_exhale);
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setText(R.string.breath_test_instructions_gen2_p3);
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setVisibility(0);
                        }

                        textView = this.getMidTitle();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        textView = this.getMidBody();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        handled = true;
                        break;
                    case Breathing:
                        textView = this.getTopTitle();
                        if (textView != null) {
                            textView.setText(R.string.breath_test_title_mid_breath);
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setText(R.string.breath_test_instructions_gen2_p3);
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setVisibility(0);
                        }

                        textView = this.getMidTitle();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        textView = this.getMidBody();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        handled = true;
                        break;
                    // Both score states share one screen, so the display stays the same while the
                    // score is computed and then shown.
                    case WaitingForFScore:
                    case DisplayFScore:
                        textView = this.getTopTitle();
                        if (textView != null) {
                            textView.setText(R.string.breath_test_title_post_breath_test);
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setText(R.string.breath_test_subtitle_post_breath_test_gen_2);
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setVisibility(0);
                        }

                        textView = this.getMidTitle();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        textView = this.getMidBody();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        handled = true;
                        break;
                    // Cancelled, Idle and Off set literal English strings instead of string
                    // resources.
                    case Cancelled:
                        textView = this.getTopTitle();
                        if (textView != null) {
                            textView.setText("Cancelled");
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        textView = this.getMidTitle();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        textView = this.getMidBody();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        handled = true;
                        break;
                    // Idle is the only gen 2 state that fills the middle body, with a wake-up
                    // hint, while the middle title stays hidden.
                    case Idle:
                        textView = this.getTopTitle();
                        if (textView != null) {
                            textView.setText("Device idling");
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        textView = this.getMidTitle();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        textView = this.getMidBody();
                        if (textView != null) {
                            textView.setText("Double tap the button to wake device up.");
                        }

                        textView = this.getMidBody();
                        if (textView != null) {
                            textView.setVisibility(0);
                        }

                        handled = true;
                        break;
                    case Off:
                        textView = this.getTopTitle();
                        if (textView != null) {
                            textView.setText("Device turning on");
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        textView = this.getMidTitle();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        textView = this.getMidBody();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        handled = true;
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            } else {
                // The gen 1 branch covers only WarmingUp, WarmedUp, Breathing and
                // WaitingForFScore. Any other state takes the default case, counts as handled and
                // leaves the previous texts on screen.
                BreathActivity activity;
                boolean practice;
                switch (state) {
                    case WarmingUp:
                        textView = this.getTopTitle();
                        if (textView != null) {
                            textView.setText(R.string.breath_test_title_warming_up);
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        textView = this.getMidTitle();
                        if (textView != null) {
                            textView.setText(R.string.breath_activity_overlay_please_wait);
                        }

                        textView = this.getMidBody();
                        if (textView != null) {
                            textView.setText(R.string.breath_activity_overlay_warming_up);
                        }

                        textView = this.getMidTitle();
                        if (textView != null) {
                            textView.setVisibility(0);
                        }

                        textView = this.getMidBody();
                        if (textView != null) {
                            textView.setVisibility(0);
                        }

                        handled = true;
                        break;
                    case WarmedUp:
                        // The practice flag is read again on every update from the activity, never
                        // cached. A missing BreathActivity counts as not practice.
                        activity = this.getBreathActivity();
                        practice = activity != null && activity.isPractice();

                        if (practice) {
                            textView = this.getTopTitle();
                            if (textView != null) {
                                textView.setText(R.string.breath_test_title_ready_pb);
                            }
                        } else {
                            textView = this.getTopTitle();
                            if (textView != null) {
                                textView.setText(R.string.breath_test_title_ready);
                            }
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setText(R.string.breath_test_instructions_gen1);
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setVisibility(0);
                        }

                        textView = this.getMidTitle();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        textView = this.getMidBody();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        handled = true;
                        break;
                    // Only in a real (non-practice) breathing run is the cancel button shown,
                    // which lets the user abort a recorded test.
                    case Breathing:
                        activity = this.getBreathActivity();
                        practice = activity != null && activity.isPractice();

                        if (practice) {
                            textView = this.getTopTitle();
                            if (textView != null) {
                                textView.setText(R.string.breath_test_title_mid_breath_pb);
                            }
                        } else {
                            textView = this.getTopTitle();
                            if (textView != null) {
                                textView.setText(R.string.breath_test_title_mid_breath);
                            }

                            textView = this.getCancelButton();
                            if (textView != null) {
                                textView.setVisibility(0);
                            }
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setText(R.string.breath_test_subtitle_mid_breath_test);
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setVisibility(0);
                        }

                        textView = this.getMidTitle();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        textView = this.getMidBody();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        // Without the gen 1 view this state counts as unhandled, and the
                        // connecting fallback then overwrites the texts that were just set.
                        DeviceStateViewGen1 breathingView = this.getGen1DeviceView();
                        if (breathingView == null) {
                            handled = false;
                        } else {
                            breathingView.showBreathing();
                            handled = true;
                        }
                        break;
                    case WaitingForFScore:
                        textView = this.getTopTitle();
                        if (textView != null) {
                            textView.setText(R.string.breath_test_title_post_breath_test);
                        }

                        activity = this.getBreathActivity();
                        practice = activity != null && activity.isPractice();

                        if (practice) {
                            textView = this.getTopBody();
                            if (textView != null) {
                                textView.setText(R.string.breath_test_subtitle_post_practice_breath_test);
                            }
                        } else {
                            textView = this.getTopBody();
                            if (textView != null) {
                                textView.setText(R.string.breath_test_subtitle_post_breath_test);
                            }
                        }

                        textView = this.getTopBody();
                        if (textView != null) {
                            textView.setVisibility(0);
                        }

                        textView = this.getMidTitle();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        textView = this.getMidBody();
                        if (textView != null) {
                            textView.setVisibility(8);
                        }

                        // Reads the same activity again that getBreathActivity returns, to get the
                        // test currently in progress.
                        FragmentActivity fragmentActivity = this.getActivity();
                        BreathActivity breathActivity;
                        if (fragmentActivity instanceof BreathActivity) {
                            breathActivity = (BreathActivity) fragmentActivity;
                        } else {
                            breathActivity = null;
                        }

                        // f_score can be null before the score arrives. The calculating view then
                        // gets 0.0F; for example, no current test gives setGen1Calculating(0.0F).
                        Float fScore;
                        Test test;
                        if (breathActivity != null && (test = breathActivity.getCurrentTest()) != null) {
                            fScore = test.f_score;
                        } else {
                            fScore = null;
                        }

                        // As with Breathing, a missing gen 1 view makes this state unhandled and
                        // brings up the connecting screen.
                        DeviceStateViewGen1 calculatingView = this.getGen1DeviceView();
                        if (calculatingView != null) {
                            calculatingView.setGen1Calculating(fScore == null ? 0.0F : fScore
                                    .floatValue());
                            handled = true;
                        } else {
                            handled = false;
                        }
                        break;
                    default:
                        handled = true;
                }
            }
        } else {
            // A null state covers both "no device yet" and a device removed through
            // onDeviceChanged(null).
            handled = false;
        }

        // No known device state: ask the user to connect the device
        if (!handled) {
            textView = this.getTopTitle();
            if (textView != null) {
                textView.setText(R.string.breath_test_title_connecting);
            }

            textView = this.getTopBody();
            if (textView != null) {
                textView.setVisibility(8);
            }

            textView = this.getMidTitle();
            if (textView != null) {
                textView.setText(R.string.breath_test_title_connecting);
            }

            // Looks up the stored default device to adjust the hint. A missing record or a
            // device_gen_id of 0 or below, such as 0, falls back to the generic message.
            Device device = (new DeviceLookup()).findDevice(AppUtils.getDefaultDeviceId());
            if (device == null || device.device_gen_id <= 0) {
                textView = this.getMidBody();
                if (textView != null) {
                    textView.setText("Connect your AIRE to continue");
                }
            } else {
                String deviceTypeName = device.getDeviceTypeName();
                // Gen 2 devices are told to double-press the button and others to press once, both
                // with the device type name filled in.
                if (device.isGen2()) {
                    textView = this.getMidBody();
                    if (textView != null) {
                        textView.setText("Connect your " + deviceTypeName + " to continue"
                                + "\nDouble press button to turn on device.");
                    }
                } else {
                    textView = this.getMidBody();
                    if (textView != null) {
                        textView.setText("Connect your " + deviceTypeName + " to continue"
                                + "\nPress button to turn on device.");
                    }
                }
            }

            // The middle lines are made visible last, whichever hint was chosen above.
            textView = this.getMidTitle();
            if (textView != null) {
                textView.setVisibility(0);
            }

            textView = this.getMidBody();
            if (textView != null) {
                textView.setVisibility(0);
            }
        }

    }

    /**
     * Both state views get the device even though only one is visible, so each keeps its own copy
     * of the state. A null device clears deviceState and brings up the connecting screen.
     */
    public final void onDeviceChanged(BreathDevice device) {
        BreathDevice.DeviceState state = null;
        if (this.gen1DeviceView != null) {
            this.gen1DeviceView.updateState(device);
        }

        if (this.gen2DeviceView != null) {
            this.gen2DeviceView.updateState(device);
        }

        if (device != null) {
            state = device.getState();
        }

        // Stored before updateStateViews runs, because that method reads only the field and takes
        // no parameter.
        this.deviceState = state;
        this.updateStateViews();
    }

    @Override
    public void onDestroy() {
        // The gen 2 view owns a Timer that would keep running past the fragment's life. Cancelling
        // it here stops further scheduled tasks.
        if (this.gen2DeviceView != null) {
            Timer timer = this.gen2DeviceView.getTimer();
            if (timer != null) {
                timer.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are bound first, because setBreathArcEnabled and the visibility steps below read
        // these fields.
        this.topTitle = view.findViewById(R.id.tv_breath_top_title);
        this.topBody = view.findViewById(R.id.tv_breath_top_body);
        this.topImage = view.findViewById(R.id.iv_breath_top);
        this.midTitle = view.findViewById(R.id.tv_breath_mid_title);
        this.midBody = view.findViewById(R.id.tv_breath_mid_body);
        this.humidityIndicator = view.findViewById(R.id.humidity_indicator);
        this.cancelButton = view.findViewById(R.id.cancel_breath_test);
        this.gen2DeviceView = view.findViewById(R.id.device_state_view_gen_2);
        this.gen1DeviceView = view.findViewById(R.id.device_state_view_gen_1);
        // isGen2 must be set before the image, the visibility toggles and the first
        // updateStateViews call, since all of them branch on it. If the host is not a
        // BreathActivity, the flag stays false and the arc stays disabled.
        BreathActivity breathActivity = this.getBreathActivity();
        if (breathActivity != null) {
            this.setIsGen2(breathActivity.isGen2Device());
            this.setBreathArcEnabled(breathActivity.isPractice());
        }

        ImageView image = this.topImage;
        if (image != null) {
            // Defaults to the gen 1 illustration and switches only when isGen2 is true.
            int imageResource = R.drawable.ic_aire_1_illustration;
            if (this.isGen2()) {
                imageResource = R.drawable.ic_aire_2_illustration;
            }

            image.setImageResource(imageResource);
        }

        // The gen 1 arc reports to the host activity only when that activity implements the
        // listener interface. Otherwise no listener is set.
        FragmentActivity fragmentActivity = this.getActivity();
        BreathArcsView.BreathArcListener listener;
        if (fragmentActivity instanceof BreathArcsView.BreathArcListener) {
            listener = (BreathArcsView.BreathArcListener) fragmentActivity;
        } else {
            listener = null;
        }

        if (listener != null && this.gen1DeviceView != null) {
            BreathArcsView breathArc = this.gen1DeviceView.getGen1BreathArc();
            if (breathArc != null) {
                breathArc.setListenerReference(listener);
            }
        }

        // Exactly one of the two device views is visible: gen 2 when isGen2 is true, gen 1
        // otherwise.
        View deviceView = this.gen2DeviceView;
        if (deviceView != null) {
            int gen2Visibility;
            if (this.isGen2) {
                gen2Visibility = 0;
            } else {
                gen2Visibility = 8;
            }

            deviceView.setVisibility(gen2Visibility);
        }

        deviceView = this.gen1DeviceView;
        if (deviceView != null) {
            int gen1Visibility = 8;
            if (!this.isGen2) {
                gen1Visibility = 0;
            }

            deviceView.setVisibility(gen1Visibility);
        }

        // Shows the current state straight away instead of waiting for the next device change, so
        // the screen is right even when the device was already connected.
        this.onDeviceChanged(BluetoothConnectionHandler.instance.getDeviceState());

        if (this.cancelButton != null) {
            this.cancelButton.setOnClickListener(clicked -> onCancelClick(this, clicked));
        }

        // Keeps the display awake while this view is attached, so the screen does not sleep during
        // a timed test.
        view.setKeepScreenOn(true);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Does nothing if the fragment is no longer attached to a BreathActivity.
     */
    private static final void onCancelClick(BreathTestFragment fragment,
                                            View view) {
        BreathActivity breathActivity = fragment.getBreathActivity();
        if (breathActivity != null) {
            breathActivity.showCancelDialog();
        }

    }
}
