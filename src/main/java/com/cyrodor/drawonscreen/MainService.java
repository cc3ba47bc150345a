/*
 * Runs a bound, foreground service that lays a full-screen drawing panel and a movable toolbar
 * over other apps as system-alert windows. It also hosts the dialogs the overlay uses: pen,
 * toolbar, text, position, help, rating, tips and capture results. Clicks from all of these views
 * arrive at the one onClick switch, and colour, seek bar, checkbox and sticker callbacks land here
 * too. The service is therefore the single owner of the shared state: mainDialog and its content
 * views, the pen, text and toolbar colours with their saved backups, and colorTarget, which tells
 * the shared colour callbacks which value they edit. Settings persist to the "C1" preferences
 * under numbered keys, and the canvas plus its text stickers are rewritten to canvas.dat after
 * each change. onCreate must run first, since it builds the windows and loads the stored values
 * before applying them.
 */
package com.cyrodor.drawonscreen;

import android.annotation.TargetApi;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SuccessTickView;

import com.cyrodor.colorpicker.ColorPickerView;
import com.cyrodor.drawonscreen.view.Circle;
import com.cyrodor.drawonscreen.view.LockableScrollViewVertical;
import com.cyrodor.drawonscreen_free.R;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Random;

import unnamed.AdInit;
import unnamed.AdListener;
import unnamed.AdManager;
import unnamed.AdRequest;
import unnamed.ColorDefaults;
import unnamed.DimenUtils;
import unnamed.HelperHolder;
import unnamed.LockableScrollView;
import unnamed.ScreenInfo;
import unnamed.ScreenRecorder;
import unnamed.ScreenUtils;
import unnamed.Sticker;
import unnamed.StoragePaths;
import unnamed.StickerView;
import unnamed.TextShape;
import unnamed.TextSticker;

/**
 * The service implements every listener interface its views need, so each view is wired with
 * `this`. Clicks from all toolbar buttons and dialogs therefore share the one onClick switch and
 * must have distinct ids.
 */
public class MainService extends Service implements OnClickListener, TextWatcher, ColorPickerView.OnColorChangedListener, CanvasView.ChangeListener, RadioGroup.OnCheckedChangeListener, OnSeekBarChangeListener, StickerView.Listener, OnCheckedChangeListener {
    /**
     * Returned by onBind, so a client bound in the same process can cast the binder and call
     * getService to reach this running instance directly.
     */
    public class LocalBinder extends Binder {
        MainService getService() {
            return MainService.this;
        }
    }

    /**
     * Registered in onCreate on Lollipop and later for the RECORD_START and RECORD_STOP actions.
     * The service field is not set by a constructor, so it must be assigned before a broadcast can
     * arrive, as onCreate does just before registering.
     */
    public class ScreenRecordReceiver extends BroadcastReceiver {
        MainService service;


        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action carries nothing to act on, and switching on a null
            // string would throw, so it is dropped first.
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.cyrodor.screen_rec.RECORD_START":
                    // Marks the pending capture as video, so the Open and Share buttons of the
                    // result dialog pick videoPath and the video/mp4 type instead of the
                    // screenshot.
                    service.captureType = 2;
                    // Starts recording with the int stored under key 420 (default 5), the
                    // notification icon, and the resolution string from the "C2" preferences,
                    // which defaults to "800x600".
                    service.screenRecorder.start(service.prefs.getInt("420", 5), R.drawable.notification_icon, service.canvasPrefs.getString("resolution", "800x600"));
                    return;
                // Stopping runs in three steps: stop the recorder, restore the overlay on the UI
                // handler, then read the output path and show the result dialog for it.
                case "com.cyrodor.screen_rec.RECORD_STOP":
                    service.screenRecorder.stop();
                    // If a capture was in progress, resumeDrawing brings both windows back and
                    // leaves drawing hidden. Otherwise a visible drawing is hidden, passing true
                    // so no ad check runs.
                    service.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (service.isScreenshotInProgress()) {
                                service.resumeDrawing();
                            } else if (service.isDrawingVisible()) {
                                service.toggleDrawingVisibility(true);
                            }
                        }
                    });
                    service.videoPath = service.screenRecorder.getOutputPath();
                    service.showVideoResult(service.videoPath);
                    return;
                // Screenshot and unknown actions have no work here and return at once.
                case "com.cyrodor.screen_rec.SCREENSHOT":
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Drives the donut progress ring of the success dialog for about 500 ms. The background loop
     * wakes every 100 ms, turns elapsed time into a percentage, and near the end posts the tick
     * animation to the UI thread.
     */
    class ProgressTask extends AsyncTask<Void, String, Void> {
        /**
         * Milliseconds since onPreExecute, updated once per loop pass on the background thread.
         */
        private long elapsed;
        private long startTime;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.elapsed = 0;
            // Taken in onPreExecute so the clock starts on the UI thread just before the
            // background loop begins.
            this.startTime = System.currentTimeMillis();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Example: after passes at roughly 100, 200, 300 and 400 ms the ring shows 20, 40, 60
            // and 80; at about 500 ms the loop breaks and the final 100 is published.
            while (this.elapsed < 500) {
                try {
                    // An interrupt only cuts one sleep short; the loop still measures real elapsed
                    // time and keeps going until 500 ms have passed.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.elapsed = System.currentTimeMillis() - this.startTime;
                // Percentage of the 500 ms window; for example 410 ms gives 410 / 500 * 100 = 82.
                final int progress = (int) (this.elapsed / 500f * 100f);
                // Once less than 100 ms remains, which is within one more sleep, the tick view is
                // made visible and animated on the UI thread. At 410 ms the remainder is 90, so
                // the tick starts while the ring reads 82.
                if (500 - this.elapsed < 100) {
                    postToUi(new Runnable() {
                        @Override
                        public synchronized void run() {
                            // dialogLayout may already be null or replaced when this runs, so the
                            // tick is only touched when a layout exists.
                            if (dialogLayout != null) {
                                SuccessTickView tick = (SuccessTickView) dialogLayout.findViewById(R.id.tickView);
                                tick.setVisibility(View.VISIBLE);
                                tick.startTickAnim();
                            }
                        }
                    });
                }
                // Values of 100 or more are not published from the loop; the single publish after
                // the loop sets exactly 100.
                if (progress >= 100) {
                    break;
                }
                publishProgress(String.valueOf(progress));
            }
            // Guarantees the ring ends full even when the last measured percentage passed 100.
            publishProgress(String.valueOf(100));
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread; the string published above is parsed back to an int for the
            // ring.
            donutProgress.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * The "C1" store that holds settings under numbered keys, such as 260 pen colour, 270 pen
     * width and 290 toolbar edge.
     */
    private SharedPreferences prefs;
    /**
     * The "C2" store; here it is only read for the recording resolution.
     */
    private SharedPreferences canvasPrefs;
    private AdManager adManager;
    private Dialog mainDialog;
    private TextView dialogTitleView;
    /**
     * Recreated by each buildNotification call, then updateForegroundNotification sets the content
     * text on it.
     */
    private Notification.Builder notificationBuilder;
    private HelperHolder helperHolder;
    public CanvasView canvasView;
    /**
     * Full-screen overlay window that holds the canvas and, as extra children, every sticker view.
     */
    private FrameLayout drawPanelLayout;
    /**
     * Holds the toolbar buttons; it is moved between the horizontal and vertical scroll views
     * whenever the toolbar switches between a horizontal and a vertical edge.
     */
    private LinearLayout toolButtonsLayout;
    private ImageView hideDrawingButtonView;
    private ImageView drawTypeButtonView;
    private ImageView helpButtonView;
    private ImageView undoButtonView;
    private ImageView redoButtonView;
    private ImageView stickerButtonView;
    private ImageView textButtonView;
    private ImageView deleteButtonView;
    private ImageView settingsButtonView;
    private ImageView hideButtonView;
    private ImageView rotateButtonView;
    private ImageView screenshotButtonView;
    private ImageView exitButtonView;
    private LinearLayout toolbarLayout;
    /**
     * Horizontal scroller built in code for the top and bottom edges; the vertical one below comes
     * from the toolbar layout for the left and right edges.
     */
    private LockableScrollView toolbarScrollView;
    private LockableScrollViewVertical scrollViewVertical;
    private Bitmap logoBitmap;
    private Notification foregroundNotification;
    /**
     * True while the drawing panel is shown. The hide-drawing icon, the notification text and
     * action, and the help screen all follow it.
     */
    private boolean drawingVisible;
    /**
     * Built in the constructor because it is final, and reused for each update of the panel
     * window.
     */
    private final LayoutParams drawPanelParams;
    private LayoutParams toolbarLayoutParams;
    /**
     * Toolbar edge: 0 is left, 1 is top, 2 is right and 3 is bottom.
     */
    private int toolbarPosition;
    /**
     * Edge used at the last full re-layout. updateToolbarPosition rebuilds the toolbar only when
     * the new edge is on the other axis from this one, then records the new edge here.
     */
    private int previousToolbarPosition;
    private Handler uiHandler;
    private Random random;
    private FrameLayout helpView;
    private Vibrator vibrator;

    private WindowManager windowManager;

    /**
     * Six recent pen colours, newest at index 0; pushPresetColor shifts them and savePresetColors
     * stores them under keys 300 to 350.
     */
    private int[] presetColors;

    /**
     * Marks which preset slots hold a colour; unused slots are shown disabled and faded.
     */
    private boolean[] presetUsed;

    /**
     * Index of the preset the user tapped in the open pen dialog, or -1 when the colour came from
     * elsewhere.
     */
    private int selectedPresetIndex;

    private final IBinder binder;

    /**
     * Sticker views in the order they are written to canvas.dat, which is also the order they are
     * rebuilt on load.
     */
    private LinkedList<StickerView> stickers;

    private Bitmap stickerDeleteBitmap;

    private Bitmap stickerRotateBitmap;

    private RelativeLayout.LayoutParams stickerLayoutParams;

    /**
     * Set only while the text dialog edits an existing sticker; null means the OK button adds a
     * new sticker instead.
     */
    private TextShape editingText;

    private StickerView editingSticker;

    /**
     * Live text colour; onColorChanged updates it while the picker moves, and savedTextColor holds
     * the value to restore on cancel.
     */
    private int textColor;

    private int textSize;

    private int stickerBackgroundColor;

    /**
     * The saved* fields are backups taken when a dialog opens; applyPendingColor and the cancel
     * handlers copy them back.
     */
    private int savedTextColor;

    private int savedStickerBackgroundColor;

    /**
     * Last colour picked for the pen; it only becomes penColor when the colour dialog's OK is
     * pressed.
     */
    private int pickedColor;

    private int savedPenColor;

    private int penColor;

    private int savedPenWidth;

    private int penWidth;

    /**
     * The committed tool type; lineType below is the choice still pending in the pen dialog.
     */
    private int savedLineType;

    private int lineType;

    private boolean fillEnabled;

    private int toolColor;

    private int savedToolColor;

    /**
     * Toolbar icon size in dp, between 15 and 15 plus the seek bar maximum, converted to pixels by
     * setIconSize.
     */
    private int iconSize;

    private int savedIconSize;

    private int toolbarColor;

    private int savedToolbarColor;

    /**
     * Layout of the generic dialog built by prepareDialog or showHelp. Its tag is "470" for the
     * text tip and "480" for help, which onConfigurationChanged checks to rebuild it.
     */
    private InsideScreenLinearLayout dialogLayout;

    /**
     * Custom content of the pen, toolbar, text or position dialog. The text editor is tagged "460"
     * so a configuration change can recognise it.
     */
    private InsideScreenLinearLayout dialogContentView;

    /**
     * Which value the shared colour callbacks edit: 1 toolbar background, 2 tool icons, 3 pen, 4
     * text colour and 5 sticker background.
     */
    private int colorTarget;

    /**
     * 1 for a screenshot, 2 for a video; it selects the file path and MIME type used by the Open
     * and Share buttons.
     */
    private int captureType;

    private boolean canvasDirty;

    private ColorPickerView colorPickerView;

    private Dialog colorDialog;

    private EditText textEditField;

    private CheckBox fillCheckBox;

    private int defaultSize;

    private int initialPenWidth;

    private int defaultColorIndex;

    private ImageView lineNormalView;

    private ImageView lineStyledView;

    private ImageView lineStraightView;

    private ImageView lineArrowView;

    private Button colorSelectorButtonView;

    private Circle strokeSizePoint;

    private SeekBar penSizeSeekBar;

    private TextView sizeLabel;

    private SeekBar sizeSeekBar;

    private RadioGroup colorRadioGroup;

    private ImageView rectangleView;

    private ImageView ellipseButtonView;

    private ImageView polygonButtonView;


    private ScreenRecorder screenRecorder;

    /**
     * Set just before takeScreenshot and cleared by resumeDrawing. While set, the generic OK
     * button does not store colour preferences.
     */
    private boolean screenshotRequested;

    private boolean screenshotInProgress;

    /**
     * Counts taps on several toolbar buttons. It is stored under key 110 on exit and reloaded on
     * start, and above 20 it triggers the rating dialog unless key 170 is set.
     */
    private int clickCount;

    private DonutProgress donutProgress;

    private ScreenInfo screenInfo;

    private ImageView topPositionView;
    private ImageView bottomPositionView;
    private ImageView rightPositionView;
    private ImageView leftPositionView;

    /**
     * Whether pendingAction runs on the UI handler or on a new thread when the ad closes.
     */
    private boolean runPendingOnMain;
    private Runnable pendingAction;

    private CheckBox showAgainCheckBox;

    private ImageView helpDrawTypeView;
    private ImageView helpActivateView;
    private ImageView helpRotateView;

    private ScreenRecordReceiver recordReceiver;

    /**
     * Run by the generic dialog's OK button after the dialog is dismissed; the tip dialogs use it
     * to carry on with their action.
     */
    private Runnable dialogOkAction;

    private String imagePath;

    private String videoPath;

    /**
     * Refreshed from ScreenInfo on layout and configuration changes and used to place the toolbar
     * on the right or bottom edge and to cap dialog heights.
     */
    private int screenWidth;

    private int screenHeight;

    private int adCount;

    /**
     * Time of the last shown or closed ad. isAdDue compares it with the current time, and onCreate
     * sets it so no ad is due during the first 180 seconds.
     */
    private long lastAdTime;

    private boolean adShown;

    /**
     * Set by requestExit; from then on onClick ignores every click.
     */
    private boolean exiting;

    /**
     * Shows the finished-recording dialog with Share and Open buttons. The work is posted because
     * the call comes from the broadcast receiver path, and the path is stored first so the posted
     * code and later clicks read it.
     */
    private void showVideoResult(String path) {
        videoPath = path;
        postToUi(new Runnable() {
            @Override
            public void run() {
                // As for a screenshot, an open dialog is dropped so that a new one is built.
                if (mainDialog != null) {
                    if (mainDialog.isShowing()) {
                        mainDialog.dismiss();
                    }
                    mainDialog = null;
                }
                prepareDialog();
                setDialogTitle(getString(R.string.videoCapturedTitle));
                setDialogMessage("(" + videoPath + ")");

                LinearLayout buttonLayout = (LinearLayout) dialogLayout.findViewById(R.id.captureFinishedButtonsLayout);
                buttonLayout.setVisibility(View.VISIBLE);

                Button sharefile = (Button) dialogLayout.findViewById(R.id.buttonShareFile);
                sharefile.setOnClickListener(MainService.this);
                Button openfile = (Button) dialogLayout.findViewById(R.id.buttonOpenFile);
                openfile.setOnClickListener(MainService.this);
                View buttonOk = dialogLayout.findViewById(R.id.dialogOkButton);
                buttonOk.setVisibility(View.GONE);

                // The dialog is shown from a service, so its window needs the system-alert type
                // rather than an activity token.
                mainDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                WindowManager.LayoutParams params = mainDialog.getWindow().getAttributes();
                screenInfo.refresh();
                // The dialog takes 85% of the shorter screen side; on a 1080 x 1920 screen that is
                // 0.85 * 1080 = 918 px wide.
                params.width = (int) (0.85 * screenInfo.getMinSize());
                mainDialog.getWindow().setAttributes(params);
                mainDialog.show();
                // Runs after show so the progress ring and tick in the freshly built dialogLayout
                // are attached to a visible window.
                showSuccessAnimation();
            }
        });
    }

    @Override
    public void onStickerDeleted(StickerView view) {
        // The view is removed from both the panel and the list before saving, so the rewritten
        // canvas.dat no longer contains it.
        drawPanelLayout.removeView(view);
        stickers.remove(view);
        saveCanvasState();
    }

    @Override
    public void onSelectionChanged(StickerView sticker, boolean selected) {
        // Keeps at most one sticker selected: selecting one clears the flag on every other sticker
        // and redraws them. Deselection events need no work.
        if (selected) {
            int i = 0;
            while (i < stickers.size()) {
                StickerView view = stickers.get(i);
                if (!(view.equals(sticker))) {
                    view.setStickerSelected(false);
                    view.invalidate();
                }
                i++;
            }
        }
    }

    @Override
    public void onDoubleTap(StickerView sticker) {
        // Only text stickers whose first shape is a TextShape can be edited, which matches every
        // sticker addTextSticker and loadStickers create.
        Sticker stickerObj = sticker.getSticker();
        if (stickerObj instanceof TextSticker) {
            Shape shape = ((TextSticker) stickerObj).getShape(0);
            if (shape instanceof TextShape) {
                // editingSticker and editingText are set before the dialog opens so its OK button
                // updates this sticker rather than adding a new one.
                editingSticker = sticker;
                editingText = (TextShape) shape;
                // The picker starts at the sticker's own colour, not the last stored text colour.
                textColor = editingText.getColor();
                showTextEditDialog(editingText.getText(), textColor);
                ((TextView) dialogContentView.findViewById(R.id.dialogTitle)).setText(getString(R.string.editText));
            }
        }
    }

    @Override
    public void onMatrixChanged(StickerView sticker) {
        // Each move, scale or rotate redraws the panel and rewrites canvas.dat, so the saved
        // matrix always matches the screen.
        drawPanelLayout.invalidate();
        saveCanvasState();
    }

    /**
     * Cancel path of the text editor. applyPendingColor first reverts the colour under edit to its
     * backup, so the values stored next are the reverted ones; then the editing state is cleared.
     */
    private void closeTextEditor() {
        applyPendingColor();
        putIntPref("130", textColor);
        putIntPref("140", stickerBackgroundColor);
        putIntPref("150", textSize);
        mainDialog.dismiss();
        editingText = null;
        editingSticker = null;
        dialogContentView = null;
    }

    /**
     * Does nothing if a dialog is already showing. Colours are backed up before the picker can
     * change them, so cancel can restore them.
     */
    private void showTextEditDialog(String initialText, int textColor) {
        if (mainDialog == null || !mainDialog.isShowing()) {
            backupStickerColors();
            mainDialog = new Dialog(this);
            mainDialog.setCancelable(false);
            mainDialog.setCanceledOnTouchOutside(false);
            mainDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mainDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialogContentView = (InsideScreenLinearLayout) inflateTextEditView();
            mainDialog.setContentView(dialogContentView);
            colorPickerView = (ColorPickerView) dialogContentView.findViewById(R.id.colorPickerView);
            colorPickerView.setOnColorChangedListener(this);
            // The embedded picker edits the text colour until the user switches targets.
            this.colorTarget = 4;
            textEditField = (EditText) dialogContentView.findViewById(R.id.editText);
            textEditField.setTextColor(textColor);
            textEditField.addTextChangedListener(this);
            colorPickerView.setColor(textColor, true);
            dialogContentView.findViewById(R.id.editTextOkButton).setOnClickListener(this);
            // A null text means a new sticker; existing text is loaded with the cursor placed at
            // its end.
            if (initialText != null) {
                textEditField.setText(initialText);
                textEditField.setSelection(initialText.length());
            }
            // Shown before the height cap is computed, so the measurements below apply to a live
            // window.
            mainDialog.show();
            Point displaySize = ScreenUtils.getDisplaySize(getApplicationContext());
            int maxHeight;
            // Caps the dialog height. When screenHeight minus the display height is more than half
            // the screen, the cap is what remains after the status bar and the display height;
            // otherwise it is the screen minus the status bar. Either way it is limited to 412 dp.
            // Example at density 3: 1920 px screen, 63 px status bar, display 1920 px; the second
            // branch gives 1857 px, which is 619 dp and so is capped at 1236 px.
            if (screenHeight - displaySize.y > screenHeight / 2) {
                maxHeight = (screenHeight - ScreenUtils.getStatusBarHeight(getResources())) - displaySize.y;
                if (DimenUtils.pxToDp(this, maxHeight) > 412) {
                    maxHeight = DimenUtils.dpToPixelsInt(this, 412f);
                }
                dialogContentView.setMaxHeight(maxHeight);
            } else {
                maxHeight = screenHeight - ScreenUtils.getStatusBarHeight(getResources());
                if (DimenUtils.pxToDp(this, maxHeight) > 412) {
                    maxHeight = DimenUtils.dpToPixelsInt(this, 412f);
                }
                dialogContentView.setMaxHeight(maxHeight);
            }
            mainDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back acts like Cancel: the key is consumed and the text editor closes with
                    // its colours reverted.
                    if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    closeTextEditor();
                    return true;
                }
            });
        }
    }

    /**
     * Compact screens, with either side at most 412 dp, use the landscape layout when the
     * orientation is landscape. Larger screens always use the standard layout.
     */
    private View inflateTextEditView() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        screenInfo.refresh();
        View view;
        if (screenInfo.getHeight() <= DimenUtils.dpToPixelsInt(this, 412f) || screenInfo.getWidth() <= DimenUtils.dpToPixelsInt(this, 412f)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                view = layoutInflater.inflate(R.layout.textedit_window_land, null);
            } else {
                view = layoutInflater.inflate(R.layout.textedit_window, null);
            }
        } else {
            view = layoutInflater.inflate(R.layout.textedit_window, null);
        }
        // Lets onConfigurationChanged tell the text editor apart from other dialogs.
        view.setTag("460");
        view.findViewById(R.id.textedit_setting_cancel).setOnClickListener(this);
        return view;
    }

    /**
     * Tints every toolbar icon with a multiply filter and records the colour, so refreshToolIcons
     * can re-apply it after icons are replaced.
     */
    public void applyToolColor(int color) {
        toolColor = color;
        hideDrawingButtonView.getDrawable().setColorFilter(color, Mode.MULTIPLY);
        drawTypeButtonView.getDrawable().setColorFilter(color, Mode.MULTIPLY);
        helpButtonView.getDrawable().setColorFilter(color, Mode.MULTIPLY);
        undoButtonView.getDrawable().setColorFilter(color, Mode.MULTIPLY);
        redoButtonView.getDrawable().setColorFilter(color, Mode.MULTIPLY);
        deleteButtonView.getDrawable().setColorFilter(color, Mode.MULTIPLY);
        exitButtonView.getDrawable().setColorFilter(color, Mode.MULTIPLY);
        settingsButtonView.getDrawable().setColorFilter(color, Mode.MULTIPLY);
        hideButtonView.getDrawable().setColorFilter(color, Mode.MULTIPLY);
        rotateButtonView.getDrawable().setColorFilter(color, Mode.MULTIPLY);
        screenshotButtonView.getDrawable().setColorFilter(color, Mode.MULTIPLY);
        textButtonView.getDrawable().setColorFilter(color, Mode.MULTIPLY);
        stickerButtonView.getDrawable().setColorFilter(color, Mode.MULTIPLY);
    }

    public void tintImage(ImageView imageView, int tintColor) {
        imageView.getDrawable().setColorFilter(tintColor, Mode.MULTIPLY);
    }

    /**
     * The toolbar background must be a GradientDrawable, since it is cast and recoloured in place.
     */
    public void applyToolbarColor(int color) {
        toolbarColor = color;
        GradientDrawable bgDrawable = (GradientDrawable) toolbarLayout.getBackground();
        bgDrawable.setColor(color);
    }

    /**
     * Reads the tool icon tint under key 210, defaulting to white. It is used to tint the
     * hide-drawing icon.
     */
    public int getToolColorPref() {
        return prefs.getInt("210", Color.WHITE);
    }

    public int getLineTypePref() {
        // The committed tool type stored by saveLineType under key 250, defaulting to 0, the plain
        // line.
        return prefs.getInt("250", 0);
    }

    /**
     * Re-applies the current state instead of flipping it: a visible drawing is shown again and a
     * hidden one is hidden again, without the ad check. Callers use it to refresh the toggle icon,
     * toolbar placement and notification after layout changes.
     */
    private void toggleDrawing() {
        if (drawingVisible) {
            showDrawing();
        } else {
            hideDrawing(true);
        }
    }

    /**
     * Stores the toolbar dialog's values along with the pen colour and width, then refreshes the
     * overlay.
     */
    private void saveSettings() {
        putIntPref("210", toolColor);
        putIntPref("280", toolbarColor);
        putIntPref("220", iconSize);
        putIntPref("270", penWidth);
        putIntPref("260", penColor);
        toggleDrawing();
        enableToolButtons();

        // Hands the shared colour callbacks back to the pen.
        colorTarget = 3;
        // Restores the committed tool type and the stored fill flag on the canvas.
        canvasView.setToolMode(savedLineType, prefs.getBoolean("120", false));
    }

    /**
     * Refreshes the draw-type icon and clears the tints of the shape buttons that are not the
     * stored type. applyPenSettings also calls it after committing.
     */
    private void restoreToolsAfterCancel() {
        updateDrawTypeIcon();
        resetShapeTints();
        canvasView.setToolMode(savedLineType, prefs.getBoolean("120", false));
    }

    /**
     * Builds a new generic dialog only when none is showing. When one is open, the existing
     * dialogLayout is kept, so callers that set the title or message afterwards change the dialog
     * already on screen.
     */
    private void prepareDialog() {
        if (mainDialog == null || !mainDialog.isShowing()) {
            dialogLayout = (InsideScreenLinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog, null);
            dialogLayout.findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
            // A themed Dialog is built from the service context, with Cancel and outside taps
            // disabled so only its own buttons close it.
            mainDialog = new Dialog(this, android.R.style.Theme_Holo_Light_Dialog);
            mainDialog.setCancelable(false);
            mainDialog.setCanceledOnTouchOutside(false);
            mainDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The system-alert window type lets a service show a dialog without an activity
            // window.
            mainDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialogTitleView = (TextView) dialogLayout.findViewById(R.id.dialogTitle);
            int maxHeight;
            Point displaySize = ScreenUtils.getDisplaySize(getApplicationContext());
            // Same height cap as the text editor: the screen minus the status bar, or minus the
            // display height too when that difference exceeds half the screen, at most 412 dp.
            if (screenHeight - displaySize.y > screenHeight / 2) {
                maxHeight = (screenHeight - ScreenUtils.getStatusBarHeight(getResources())) - displaySize.y;
                if (DimenUtils.pxToDp(this, maxHeight) > 412) {
                    maxHeight = DimenUtils.dpToPixelsInt(this, 412f);
                }
                dialogLayout.setMaxHeight(maxHeight);
            } else {
                maxHeight = screenHeight - ScreenUtils.getStatusBarHeight(getResources());
                if (DimenUtils.pxToDp(this, maxHeight) > 412) {
                    maxHeight = DimenUtils.dpToPixelsInt(this, 412f);
                }
                dialogLayout.setMaxHeight(maxHeight);
            }
            // The close button goes through onClick, which also closes an open colour dialog or
            // the help tutorial.
            dialogLayout.findViewById(R.id.button_close_window).setOnClickListener(this);
            mainDialog.setContentView(dialogLayout);
            mainDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back closes the dialog and consumes the key; other keys reach the dialog as
                    // usual.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        mainDialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public static void clearTint(ImageView imageView) {
        imageView.getDrawable().clearColorFilter();
    }

    /**
     * Clears the tint on each shape button except the one for the stored type. The mapping is 0
     * normal, 1 styled, 2 straight, 6 arrow, 3 rectangle, 4 ellipse and 5 polygon.
     */
    public void resetShapeTints() {
        int lineType = getLineTypePref();
        if (lineType != 0) {
            clearTint(lineNormalView);
        }
        if (lineType != 1) {
            clearTint(lineStyledView);
        }
        if (lineType != 2) {
            clearTint(lineStraightView);
        }
        if (lineType != 6) {
            clearTint(lineArrowView);
        }
        if (lineType != 3) {
            clearTint(rectangleView);
        }
        if (lineType != 4) {
            clearTint(ellipseButtonView);
        }
        if (lineType != 5) {
            clearTint(polygonButtonView);
        }
    }

    /**
     * uiHandler is created in onCreate on the main thread, so posted work runs there, and even
     * from the main thread it runs only after the current work finishes.
     */
    private void postToUi(Runnable action) {
        uiHandler.post(action);
    }

    /**
     * commit writes synchronously and returns only after the value is on disk.
     */
    public void putIntPref(String key, int value) {
        Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putBoolPref(String key, boolean value) {
        Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * size is in dp; for example 33 dp at density 2 becomes 66 px for both width and height.
     */
    private void setIconSize(ImageView imageView, int size) {
        int sizePx = DimenUtils.dpToPixelsInt(getApplicationContext(), size);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = sizePx;
        params.height = sizePx;
        imageView.setLayoutParams(params);
        imageView.getLayoutParams().height = sizePx;
        imageView.getLayoutParams().width = sizePx;
        imageView.invalidate();
    }

    /**
     * Enables ten toolbar buttons; rotate, hide and screenshot are left as they are.
     */
    public void enableToolButtons() {
        hideDrawingButtonView.setEnabled(true);
        drawTypeButtonView.setEnabled(true);
        undoButtonView.setEnabled(true);
        redoButtonView.setEnabled(true);
        stickerButtonView.setEnabled(true);
        textButtonView.setEnabled(true);
        deleteButtonView.setEnabled(true);
        settingsButtonView.setEnabled(true);
        helpButtonView.setEnabled(true);
        exitButtonView.setEnabled(true);
    }

    public void showDrawing() {
        // The canvas is made visible too, because showHelp may leave it INVISIBLE inside a visible
        // panel.
        drawPanelLayout.setVisibility(View.VISIBLE);
        canvasView.setVisibility(View.VISIBLE);
        hideDrawingButtonView.setImageResource(R.drawable.ic_show_drawing);
        // Setting a new image resource drops the old filter, so the tint is re-applied straight
        // after.
        hideDrawingButtonView.getDrawable().setColorFilter(getToolColorPref(), Mode.MULTIPLY);
        updateToolbarPosition();
        // The flag is set before the notification is rebuilt, so the notification's action
        // reflects the new state.
        drawingVisible = true;
        updateForegroundNotification(true);
    }

    /**
     * Hides the panel and marks drawing as hidden. With bypassAd false and 180 s passed since the
     * last ad, an ad is shown and resumeDrawing runs once it closes.
     */
    public void hideDrawing(boolean bypassAd) {
        // Before the first size refresh the screen size may still be 0, so the panel's own size is
        // used instead.
        if (screenWidth <= 0 || screenHeight <= 0) {
            screenWidth = drawPanelLayout.getWidth();
            screenHeight = drawPanelLayout.getHeight();
        }
        drawPanelLayout.setVisibility(View.GONE);
        hideDrawingButtonView.setImageResource(R.drawable.ic_hide_drawing);
        hideDrawingButtonView.getDrawable().setColorFilter(getToolColorPref(), Mode.MULTIPLY);
        updateToolbarPosition();
        drawingVisible = false;
        updateForegroundNotification(false);
        if (!bypassAd && isAdDue()) {
            runAfterAd(new Runnable() {
                @Override
                public void run() {
                    MainService.this.resumeDrawing();
                }
            }, true);
        }
    }

    /**
     * Places the toolbar on its edge with the window's top-left gravity. Right uses x =
     * screenWidth - toolbar width; for example 1080 - 120 = 960. Bottom uses y = screenHeight -
     * toolbar height, and top uses a 10 px x offset.
     */
    public void updateToolbarPosition() {
        screenInfo.refresh();
        screenHeight = screenInfo.getHeight();
        screenWidth = screenInfo.getWidth();
        switch (toolbarPosition) {
            case 0:
                rotateButtonView.setImageResource(R.drawable.ic_toolbar_left);
                toolbarLayoutParams.x = 0;
                toolbarLayoutParams.y = 0;
                // Moving from a horizontal edge to a vertical one rebuilds the toolbar as a
                // column. previousToolbarPosition is updated first, so the nested
                // updateToolbarPosition call inside the rebuild does not rebuild again.
                if (previousToolbarPosition == 1 || this.previousToolbarPosition == 3) {
                    previousToolbarPosition = 0;
                    layoutVerticalToolbar();
                    break;
                }
                break;
            case 1:
                this.rotateButtonView.setImageResource(R.drawable.ic_toolbar_top);
                this.toolbarLayoutParams.x = 10;
                this.toolbarLayoutParams.y = 0;
                if (this.previousToolbarPosition == 0 || this.previousToolbarPosition == 2) {
                    previousToolbarPosition = 1;
                    layoutHorizontalToolbar();
                    break;
                }
                break;
            case 2:
                rotateButtonView.setImageResource(R.drawable.ic_toolbar_right);
                // Uses the width from before any rebuild; once the new size is known, the
                // layout-change listener in createOverlayViews corrects x.
                toolbarLayoutParams.x = screenWidth - toolbarLayout.getWidth();
                toolbarLayoutParams.y = 0;
                if (previousToolbarPosition == 1 || this.previousToolbarPosition == 3) {
                    previousToolbarPosition = 2;
                    layoutVerticalToolbar();
                    break;
                }
                break;
            case 3:
                rotateButtonView.setImageResource(R.drawable.ic_toolbar_bottom);
                toolbarLayoutParams.x = 0;
                toolbarLayoutParams.y = screenHeight - toolbarLayout.getHeight();
                if (previousToolbarPosition == 0 || previousToolbarPosition == 2) {
                    previousToolbarPosition = 3;
                    layoutHorizontalToolbar();
                    break;
                }
                break;
        }
        // The rotate icon was just replaced, which drops its tint, so it is tinted again.
        tintImage(rotateButtonView, toolColor);
        windowManager.updateViewLayout(drawPanelLayout, drawPanelParams);
        windowManager.updateViewLayout(toolbarLayout, toolbarLayoutParams);
    }

    /**
     * Resets the edge-dependent rotate icon and the screenshot icon, resizes all icons, then
     * re-tints them last because setImageResource discards earlier filters.
     */
    public void refreshToolIcons() {
        switch (toolbarPosition) {
            case 0:
                rotateButtonView.setImageResource(R.drawable.ic_toolbar_left);
                break;
            case 1:
                rotateButtonView.setImageResource(R.drawable.ic_toolbar_top);
                break;
            case 2:
                rotateButtonView.setImageResource(R.drawable.ic_toolbar_right);
                break;
            case 3:
                rotateButtonView.setImageResource(R.drawable.ic_toolbar_bottom);
                break;
        }
        screenshotButtonView.setImageResource(R.drawable.ic_screenshot);
        applyIconSize();
        updateDrawTypeIcon();
        applyToolColor(toolColor);
    }

    private void applyIconSize() {
        // Despite the local name, this holds dp; setIconSize does the conversion.
        int iconSizePx = this.iconSize;
        setIconSize(hideDrawingButtonView, iconSizePx);
        setIconSize(drawTypeButtonView, iconSizePx);
        setIconSize(undoButtonView, iconSizePx);
        setIconSize(redoButtonView, iconSizePx);
        setIconSize(stickerButtonView, iconSizePx);
        setIconSize(textButtonView, iconSizePx);
        setIconSize(deleteButtonView, iconSizePx);
        setIconSize(settingsButtonView, iconSizePx);
        setIconSize(helpButtonView, iconSizePx);
        setIconSize(screenshotButtonView, iconSizePx);
        setIconSize(rotateButtonView, iconSizePx);
        setIconSize(hideButtonView, iconSizePx);
        setIconSize(exitButtonView, iconSizePx);
    }

    /**
     * Rebuilds the whole notification, sets the tap hint for the new state and posts it again
     * under id 101, which replaces the earlier one.
     */
    public void updateForegroundNotification(boolean drawVisible) {
        buildNotification();
        if (drawVisible) {
            notificationBuilder.setContentText(getString(R.string.tapToHide));
        } else {
            notificationBuilder.setContentText(getString(R.string.tapToShow));
        }
        startForeground(101, notificationBuilder.build());
    }

    /**
     * Builds the foreground notification. Tapping it toggles visibility, and its actions switch
     * drawing on or off, open settings, and screenshot or exit. Each target is MainActivity with a
     * flag extra.
     */
    public void buildNotification() {
        notificationBuilder = new Notification.Builder(this);
        logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Intent visibilityToggleIntent = new Intent(this, MainActivity.class);
        visibilityToggleIntent.putExtra("420", true);
        // The request codes 0, 4, 5 and 6 differ because PendingIntents for the same activity that
        // differ only in extras count as equal, so with one code FLAG_CANCEL_CURRENT would let
        // each replace the last.
        PendingIntent toggleVisibility = PendingIntent.getActivity(this, 0, visibilityToggleIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent pauseResumeIntent = new Intent(this, MainActivity.class);
        pauseResumeIntent.putExtra("430", true);
        PendingIntent pauseResume = PendingIntent.getActivity(this, 4, pauseResumeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent settingsIntent = new Intent(this, MainActivity.class);
        settingsIntent.putExtra("440", true);
        PendingIntent openSettings = PendingIntent.getActivity(this, 5, settingsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent requestIntent = new Intent(this, MainActivity.class);
        // Lollipop and later get extra 450 and a screenshot action; older versions get extra 452
        // and an exit action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestIntent.putExtra("450", true);
        } else {
            requestIntent.putExtra("452", true);
        }
        PendingIntent requestAction = PendingIntent.getActivity(this, 6, requestIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setSmallIcon(R.drawable.notification_icon).setLargeIcon(logoBitmap).setContentTitle(getResources().getString(R.string.app_name)).setContentIntent(toggleVisibility);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The highest priority keeps the controls near the top.
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        }
        // The first action offers the opposite of the current drawing state, read when the
        // notification is built.
        if (drawingVisible) {
            notificationBuilder.addAction(R.drawable.ic_pen_noti_disable, this.getResources().getString(R.string.disable_draw), pauseResume);
        } else {
            notificationBuilder.addAction(R.drawable.ic_pen_noti_enable, this.getResources().getString(R.string.enable_draw), pauseResume);
        }
        notificationBuilder.addAction(R.drawable.ic_setting, getResources().getString(R.string.setting), openSettings);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.addAction(R.drawable.ic_screenshot, getResources().getString(R.string.screenshot), requestAction);
        } else {
            notificationBuilder.addAction(R.drawable.ic_exit, getResources().getString(R.string.exit), requestAction);
        }
        // Kept so showToolbar and resumeDrawing can tell whether a notification was ever built.
        this.foregroundNotification = notificationBuilder.build();
        startForeground(101, foregroundNotification);
    }

    /**
     * Builds the two overlay windows and loads the saved drawing. The sticker bitmaps, layout
     * params and canvas view must exist before loadCanvasState, because loadStickers uses all of
     * them.
     */
    public void createOverlayViews() {
        drawPanelLayout = (FrameLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.draw_panel, null);
        // After a rebuild the toolbar's size changes only once laid out, so this listener moves a
        // right-edge toolbar to screenWidth - width and a bottom-edge one to screenHeight -
        // height. The equality checks stop it from updating a window that is already placed.
        OnLayoutChangeListener toolbarLayoutListener = new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                switch (toolbarPosition) {
                    case 2:
                        if ((previousToolbarPosition != 0 && previousToolbarPosition != 2) || toolbarLayoutParams.x == screenWidth - v.getWidth()) {
                            return;
                        }
                        toolbarLayoutParams.x = screenWidth - v.getWidth();
                        windowManager.updateViewLayout(v, toolbarLayoutParams);
                        return;
                    case 3:
                        if ((previousToolbarPosition != 1 && previousToolbarPosition != 3) || toolbarLayoutParams.y == screenHeight - v.getHeight()) {
                            return;
                        }
                        toolbarLayoutParams.y = screenHeight - v.getHeight();
                        windowManager.updateViewLayout(v, toolbarLayoutParams);
                        return;
                    default:
                        return;
                }
            }
        };
        toolbarLayout = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.toolbar, null);
        toolbarLayout.addOnLayoutChangeListener(toolbarLayoutListener);
        toolButtonsLayout = (LinearLayout) toolbarLayout.findViewById(R.id.toolButtonsLayout);
        // The horizontal scroller is created in code; the vertical one comes from the toolbar
        // layout.
        toolbarScrollView = new LockableScrollView(getApplicationContext());
        toolbarScrollView.setVerticalScrollBarEnabled(false);
        toolbarScrollView.setHorizontalScrollBarEnabled(false);
        scrollViewVertical = (LockableScrollViewVertical) toolbarLayout.findViewById(R.id.scrollViewVertical);
        // The buttons are looked up before any layout switch, since both layout methods set
        // margins on them.
        findToolbarButtons();
        // Not focusable, so keys and input still reach the app underneath.
        toolbarLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        toolbarLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The panel is added before the toolbar. Both windows are non-focusable, so key input
        // keeps going to the app underneath.
        windowManager.addView(drawPanelLayout, drawPanelParams);
        windowManager.addView(toolbarLayout, toolbarLayoutParams);
        updateToolbarPosition();
        // Until key 200 is written, help opens on a global layout pass while the toolbar is
        // visible and no dialog has been created yet. The listener stays attached, but its key
        // check makes it inert once dismissHelpTutorial has stored 200.
        if (!prefs.contains("200")) {
            OnGlobalLayoutListener helpTutorialListener = new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!prefs.contains("200") && toolbarLayout.getVisibility() == View.VISIBLE && mainDialog == null) {
                        showHelp();
                    }
                }
            };
            toolbarLayout.getViewTreeObserver().addOnGlobalLayoutListener(helpTutorialListener);
        }
        // toolbarColor is not loaded yet at this point, because onCreate calls loadPreferences
        // afterwards and then applies the stored colour.
        GradientDrawable bgDrawable = (GradientDrawable) toolbarLayout.getBackground();
        bgDrawable.setColor(toolbarColor);
        stickerDeleteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sticker_delete);
        stickerRotateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sticker_rotate);
        stickerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        stickerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        canvasView = (CanvasView) drawPanelLayout.findViewById(R.id.canvasView);
        canvasView.addChangeListener(this);
        // Restores the canvas and stickers from canvas.dat before the panel is shown.
        loadCanvasState();
        showDrawing();
    }

    /**
     * Moves the button row from the vertical scroller into the horizontal one. Each view is
     * removed from every parent first, because a view that still has a parent cannot be added
     * elsewhere.
     */
    private void layoutHorizontalToolbar() {
        if (hideDrawingButtonView == null) {
            findToolbarButtons();
        }
        toolbarLayout.setOrientation(LinearLayout.HORIZONTAL);
        toolButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        toolbarLayout.removeAllViews();
        scrollViewVertical.removeAllViews();
        toolbarScrollView.removeAllViews();
        toolbarScrollView.addView(toolButtonsLayout);
        toolbarLayout.addView(toolbarScrollView);
        Context context = getApplicationContext();
        toolbarLayout.setPadding(DimenUtils.dpToPixelsInt(context, 4f), 0, DimenUtils.dpToPixels(context, 4f), 0);
        // Buttons get 5 dp left and right margins in a row.
        setHorizontalMargins(hideDrawingButtonView);
        setHorizontalMargins(drawTypeButtonView);
        setHorizontalMargins(helpButtonView);
        setHorizontalMargins(undoButtonView);
        setHorizontalMargins(redoButtonView);
        setHorizontalMargins(stickerButtonView);
        setHorizontalMargins(textButtonView);
        setHorizontalMargins(deleteButtonView);
        setHorizontalMargins(exitButtonView);
        setHorizontalMargins(settingsButtonView);
        setHorizontalMargins(hideButtonView);
        setHorizontalMargins(rotateButtonView);
        setHorizontalMargins(screenshotButtonView);
        // Icons are re-tinted and resized, then the current visibility is re-applied, which also
        // reruns updateToolbarPosition with the new size.
        applyToolColor(toolColor);
        refreshToolIcons();
        toggleDrawing();
    }

    /**
     * Column counterpart of layoutHorizontalToolbar: the buttons move into the vertical scroller
     * with 6 dp padding and 6 dp top and bottom margins.
     */
    private void layoutVerticalToolbar() {
        if (hideDrawingButtonView == null) {
            findToolbarButtons();
        }
        toolbarLayout.setOrientation(LinearLayout.VERTICAL);
        toolButtonsLayout.setOrientation(LinearLayout.VERTICAL);
        toolbarLayout.removeAllViews();
        toolbarScrollView.removeAllViews();
        scrollViewVertical.removeAllViews();
        scrollViewVertical.addView(toolButtonsLayout);
        toolbarLayout.addView(scrollViewVertical);
        Context context = getApplicationContext();
        toolbarLayout.setPadding(0, DimenUtils.dpToPixels(context, 6f), 0, DimenUtils.dpToPixels(context, 6f));
        setVerticalMargins(hideDrawingButtonView);
        setVerticalMargins(drawTypeButtonView);
        setVerticalMargins(helpButtonView);
        setVerticalMargins(undoButtonView);
        setVerticalMargins(redoButtonView);
        setVerticalMargins(stickerButtonView);
        setVerticalMargins(textButtonView);
        setVerticalMargins(deleteButtonView);
        setVerticalMargins(exitButtonView);
        setVerticalMargins(settingsButtonView);
        setVerticalMargins(hideButtonView);
        setVerticalMargins(rotateButtonView);
        setVerticalMargins(screenshotButtonView);
        applyToolColor(toolColor);
        refreshToolIcons();
        toggleDrawing();
    }

    /**
     * The cast requires the button to be a direct child of toolButtonsLayout, which is also the
     * layout that applies the new params.
     */
    private void setHorizontalMargins(ImageView imageView) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        params.leftMargin = DimenUtils.dpToPixelsInt(this, 5f);
        params.topMargin = 0;
        params.rightMargin = DimenUtils.dpToPixelsInt(this, 5f);
        params.bottomMargin = 0;
        this.toolButtonsLayout.updateViewLayout(imageView, params);
    }

    private void setVerticalMargins(ImageView imageView) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        params.leftMargin = 0;
        params.topMargin = DimenUtils.dpToPixelsInt(this, 6f);
        params.rightMargin = 0;
        params.bottomMargin = DimenUtils.dpToPixelsInt(this, 6f);
        this.toolButtonsLayout.updateViewLayout(imageView, params);
    }

    /**
     * Looks up the thirteen toolbar buttons and routes each one's clicks to onClick.
     */
    private void findToolbarButtons() {
        hideDrawingButtonView = (ImageView) toolButtonsLayout.findViewById(R.id.hideDrawingButton);
        hideDrawingButtonView.setOnClickListener(this);
        drawTypeButtonView = (ImageView) toolButtonsLayout.findViewById(R.id.drawTypeButton);
        drawTypeButtonView.setOnClickListener(this);
        helpButtonView = (ImageView) toolButtonsLayout.findViewById(R.id.helpButton);
        helpButtonView.setOnClickListener(this);
        undoButtonView = (ImageView) toolButtonsLayout.findViewById(R.id.undoButton);
        undoButtonView.setOnClickListener(this);
        redoButtonView = (ImageView) toolButtonsLayout.findViewById(R.id.redoButton);
        redoButtonView.setOnClickListener(this);
        stickerButtonView = (ImageView) toolButtonsLayout.findViewById(R.id.stickerButton);
        stickerButtonView.setOnClickListener(this);
        textButtonView = (ImageView) toolButtonsLayout.findViewById(R.id.textButton);
        textButtonView.setOnClickListener(this);
        deleteButtonView = (ImageView) toolButtonsLayout.findViewById(R.id.deleteButton);
        deleteButtonView.setOnClickListener(this);
        exitButtonView = (ImageView) toolButtonsLayout.findViewById(R.id.exitButton);
        exitButtonView.setOnClickListener(this);
        settingsButtonView = (ImageView) toolButtonsLayout.findViewById(R.id.settingsButton);
        settingsButtonView.setOnClickListener(this);
        hideButtonView = (ImageView) toolButtonsLayout.findViewById(R.id.hideButton);
        hideButtonView.setOnClickListener(this);
        rotateButtonView = (ImageView) toolButtonsLayout.findViewById(R.id.rotateButton);
        rotateButtonView.setOnClickListener(this);
        screenshotButtonView = (ImageView) toolButtonsLayout.findViewById(R.id.screenshotButton);
        screenshotButtonView.setOnClickListener(this);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    /**
     * Enables the text editor's OK button only for text with a non-blank character; "   " disables
     * it. dialogContentView must be the text editor while this watcher is attached.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        if (text == null || text.trim().length() == 0) {
            dialogContentView.findViewById(R.id.editTextOkButton).setEnabled(false);
            return;
        }
        dialogContentView.findViewById(R.id.editTextOkButton).setEnabled(true);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    /**
     * Flips the visibility state; with bypassAd false, hiding may first show a due ad.
     */
    public void toggleDrawingVisibility(boolean bypassAd) {
        if (drawingVisible) {
            hideDrawing(bypassAd);
        } else {
            showDrawing();
        }
    }

    /**
     * Removes the help screen and re-applies the drawing state, which also makes a canvas left
     * INVISIBLE by showHelp visible again. Key 200 is written on first dismissal so help does not
     * open by itself again.
     */
    public void dismissHelpTutorial() {
        dialogLayout.removeView(helpView);
        helpView = null;
        toggleDrawing();
        if (!prefs.contains("200")) {
            Editor editor = prefs.edit();
            editor.putBoolean("200", true);
            editor.commit();
        }
    }

    /**
     * Removes each sticker view from the panel, empties the list, then saves, so canvas.dat keeps
     * the canvas but lists zero stickers.
     */
    public void clearStickers() {
        int i = 0;
        while (i < stickers.size()) {
            drawPanelLayout.removeView(stickers.get(i));
            i++;
        }
        stickers.clear();
        saveCanvasState();
        canvasDirty = false;
    }

    /**
     * Clears the selection background of all seven shape buttons before one is highlighted again.
     */
    public void resetToolHighlights() {
        clearHighlight(lineNormalView);
        clearHighlight(lineStyledView);
        clearHighlight(lineStraightView);
        clearHighlight(lineArrowView);
        clearHighlight(rectangleView);
        clearHighlight(ellipseButtonView);
        clearHighlight(polygonButtonView);
    }

    /**
     * Stores the action, then shows a loaded ad or requests one. The action runs only from
     * onAdClosed, so with no ad ready it waits for a later ad to close, and a new call replaces an
     * action still waiting.
     */
    public void runAfterAd(final Runnable action, boolean executeOnUi) {
        pendingAction = action;
        runPendingOnMain = executeOnUi;
        Editor editor = prefs.edit();
        editor.putInt("431", prefs.getInt("431", 0));
        editor.commit();
        // myLooper is null on threads without a looper, so those calls fall through to the posted
        // branch.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            if (adManager.isAdLoaded()) {
                // The toolbar is hidden while the ad covers the screen, and a visible drawing
                // stays in place.
                hideToolbarViews();
                adManager.showAd();
                return;
            }
            loadAd();
            return;
        }
        postToUi(new Runnable() {
            @Override
            public void run() {
                if (adManager.isAdLoaded()) {
                    hideToolbarViews();
                    adManager.showAd();
                    return;
                }
                loadAd();
            }
        });
    }

    /**
     * Reads stickers in exactly the order saveCanvasState writes them: an int count, then per
     * sticker the text object, int colour, float size, float x and y, float centre x and y, and a
     * nine-float matrix. A stream in any other layout throws, and loadCanvasState then wipes the
     * drawing.
     */
    private void loadStickers(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        int stickerCount = objectInputStream.readInt();
        for (int i = 0; i < stickerCount; i++) {
            String text = (String) objectInputStream.readObject();
            int color = objectInputStream.readInt();
            float textSize = objectInputStream.readFloat();
            float translatedX = objectInputStream.readFloat();
            float translatedY = objectInputStream.readFloat();
            float centerX = objectInputStream.readFloat();
            float centerY = objectInputStream.readFloat();
            float[] matrixValues = (float[]) objectInputStream.readObject();
            Matrix matrix = new Matrix();
            // The nine values fill the 3 x 3 matrix row by row, the layout getValues wrote them
            // in.
            matrix.setValues(matrixValues);
            TextShape textShape = new TextShape(text);
            textShape.setTextSize(textSize);
            textShape.setColor(color);

            TextSticker textSticker = new TextSticker(textShape);
            // The same stroke and style as addTextSticker, so reloaded text looks like freshly
            // added text.
            textSticker.setStrokeWidth(0.0f);
            textSticker.setStyle(Paint.Style.FILL_AND_STROKE);
            StickerView stickerView = new StickerView(this, textSticker, stickerDeleteBitmap, stickerRotateBitmap);
            // The position is set first, then the stored matrix and centre are applied on top.
            stickerView.moveTo(translatedX, translatedY);
            stickerView.setMatrix(matrix);
            stickerView.setSticker(textSticker);
            stickerView.setCenter(centerX, centerY);
            stickerView.addListener(this);
            stickerView.setLayoutParams(stickerLayoutParams);
            drawPanelLayout.addView(stickerView);
            stickers.add(stickerView);
            // Reloaded stickers start unselected, so no delete or rotate handles show after a
            // restart.
            stickerView.setStickerSelected(false);
        }
    }

    /**
     * Restores the canvas, then the stickers, from one object stream. A missing file leaves an
     * empty drawing.
     */
    private void loadCanvasState() {
        File canvasFile = new File(getFilesDir(), "canvas.dat");
        if (canvasFile.exists()) {
            ObjectInputStream objectInputStream = null;
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = openFileInput("canvas.dat");
                objectInputStream = new ObjectInputStream(fileInputStream);
                canvasView.restoreState(objectInputStream);
                loadStickers(objectInputStream);
            } catch (Exception loadException) {
                loadException.printStackTrace();
                ScreenUtils.makeToast(getApplicationContext(), getString(R.string.err_load_drawing), Toast.LENGTH_LONG).show();
                // A stream that broke off part way leaves the canvas and the stickers half restored.
                canvasView.clear();
                clearStickers();
                // Deleting the file stops the same broken data from failing on every start.
                if (canvasFile.exists()) {
                    canvasFile.delete();
                }
            } finally {
                // Both streams are closed, each in its own try, so a failure closing one does not
                // skip the other.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception streamCloseException) {
                        streamCloseException.printStackTrace();
                    }
                }
                if (objectInputStream != null) {
                    try {
                        objectInputStream.close();
                    } catch (Exception streamCloseException) {
                        streamCloseException.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Each canvas change rewrites the whole canvas.dat, strokes and stickers together.
     */
    @Override
    public void onChanged(CanvasView canvasView) {
        saveCanvasState();
        canvasDirty = false;
    }

    /**
     * Writes canvas.dat as loadCanvasState reads it: the canvas part, then the stickers in the
     * layout loadStickers reads. A failed write is only logged.
     */
    private void saveCanvasState() {
        ObjectOutputStream objectOutputStream = null;
        try {
            // openFileOutput in private mode truncates the old file, so each save replaces the
            // previous state completely.
            objectOutputStream = new ObjectOutputStream(openFileOutput("canvas.dat", MODE_PRIVATE));
            canvasView.saveState(objectOutputStream);
            objectOutputStream.writeInt(stickers.size());
            for (StickerView stickerView : stickers) {
                // Each sticker is cast to a TextSticker whose first shape is a TextShape, the only
                // kind addTextSticker and loadStickers create.
                TextShape textShape = (TextShape) ((TextSticker) stickerView.getSticker()).getShape(0);
                float[] center = stickerView.getCenterPoint();
                // The 3 x 3 transform is flattened to nine floats for storage.
                float[] matrixValues = new float[9];
                stickerView.getMatrix().getValues(matrixValues);
                objectOutputStream.writeObject(textShape.getText());
                objectOutputStream.writeInt(textShape.getColor());
                objectOutputStream.writeFloat(textShape.getTextSize());
                objectOutputStream.writeFloat(stickerView.getStickerPositionX());
                objectOutputStream.writeFloat(stickerView.getStickerPositionY());
                objectOutputStream.writeFloat(center[0]);
                objectOutputStream.writeFloat(center[1]);
                objectOutputStream.writeObject(matrixValues);
            }
        } catch (IOException saveException) {
            saveException.printStackTrace();
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException streamCloseException) {
                    streamCloseException.printStackTrace();
                }
            }
        }
    }

    /**
     * Exit runs in one of three ways. With an ad loaded and either none shown yet or one due, the
     * drawing is hidden, the ad runs, and on close requestExit is called again. Because lastAdTime
     * was just reset, that second call goes on to exit. Without that, if clickCount is at most 20
     * or key 170 is set, everything is cleared and the service stops. Otherwise the count resets
     * and the rating dialog opens, and its answer calls requestExit again.
     */
    public void requestExit() {
        // Set before anything else, so clicks on the overlay are ignored while an ad or the rating
        // dialog is up.
        exiting = true;
        if (adManager.isAdLoaded() && (!adShown || isAdDue())) {
            hideDrawing(true);
            runAfterAd(new Runnable() {
                @Override
                public void run() {
                    MainService.this.adShown = true;
                    requestExit();
                }
            }, true);
        } else if (clickCount <= 20 || prefs.getBoolean("170", false)) {
            // The click count survives the restart, so the rating threshold keeps counting across
            // sessions.
            prefs.edit().putInt("110", clickCount).commit();
            clearStickers();
            canvasView.clear();
            drawPanelLayout.setVisibility(View.GONE);
            toolbarLayout.setVisibility(View.GONE);
            onCleanup();
            // The activity's static connection is unbound so that stopSelf can end the service; a
            // started service that is still bound stays alive.
            if (MainActivity.serviceConnection != null) {
                try {
                    getApplicationContext().unbindService(MainActivity.serviceConnection);
                } catch (Exception unbindException) {
                    unbindException.printStackTrace();
                }
                MainActivity.serviceConnection = null;
            }
            stopForeground(true);
            stopSelf();
        } else {
            clickCount = 0;
            showRatingDialog(true);
        }
    }

    public void onCleanup() {
    }

    /**
     * Releases the recorder and the receiver if they were created on Lollipop and later, then
     * removes both overlay windows from the window manager.
     */
    @Override
    public void onDestroy() {
        if (screenRecorder != null) {
            screenRecorder.release();
        }
        if (recordReceiver != null) {
            getApplicationContext().unregisterReceiver(recordReceiver);
        }
        windowManager.removeView(drawPanelLayout);
        windowManager.removeView(toolbarLayout);
        super.onDestroy();
    }

    /**
     * Defaults for the time before onCreate; loadPreferences later replaces the pen colour and
     * width.
     */
    public MainService() {
        toolbarPosition = 0;
        previousToolbarPosition = 0;
        binder = new LocalBinder();
        presetColors = new int[6];
        presetUsed = new boolean[6];
        selectedPresetIndex = -1;
        stickers = new LinkedList<StickerView>();
        savedPenColor = Color.GREEN;
        penColor = Color.GREEN;
        savedPenWidth = 10;
        penWidth = 10;
        colorTarget = 3;
        captureType = 1;
        canvasDirty = false;
        exiting = false;
        // The panel fills the screen. Top-left gravity makes x and y absolute offsets.
        drawPanelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        drawPanelParams.gravity = Gravity.TOP | Gravity.LEFT;
        drawPanelParams.x = 0;
        drawPanelParams.y = 0;
    }

    /**
     * Always hides the toolbar; the panel is hidden only when drawing is already hidden, so a
     * visible drawing stays on screen.
     */
    private void hideToolbarViews() {
        if (!drawingVisible) {
            drawPanelLayout.setVisibility(View.GONE);
        }
        toolbarLayout.setVisibility(View.GONE);
    }

    public boolean isRecording() {
        return false;
    }


    public boolean isDrawingVisible() {
        return drawingVisible;
    }

    public boolean isScreenshotRequested() {
        return screenshotRequested;
    }

    public boolean isScreenshotInProgress() {
        return screenshotInProgress;
    }

    /**
     * Posted to the UI thread and skipped when an ad is already loaded, so repeated calls do not
     * stack requests.
     */
    private void loadAd() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                if (!adManager.isAdLoaded()) {
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    adManager.loadAd(adRequestBuilder.build());
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intentParam) {
        return binder;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only the fill checkbox is handled; the value is committed to key 120 by
        // applyPenSettings.
        if (compoundButton == fillCheckBox) {
            fillEnabled = isChecked;
        }
    }

    /**
     * Switches the toolbar dialog's picker between the icon colour (target 2) and the background
     * colour (target 1), loading that target's current value into it.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.radioIcon:
                colorTarget = 2;
                colorPickerView.setColor(toolColor, true);
                colorPickerView.invalidate();
                break;
            case R.id.radioToolbar:
                colorTarget = 1;
                colorPickerView.setColor(toolbarColor, true);
                colorPickerView.invalidate();
                break;
        }
    }

    /**
     * Opens a separate colour dialog that can sit on top of the pen dialog without replacing
     * mainDialog. It sets colorTarget and points colorPickerView at its own picker, loaded with
     * the current value for that target.
     */
    private void showColorDialog(int colorOption) {
        if (colorDialog == null || !colorDialog.isShowing()) {
            colorTarget = colorOption;
            colorDialog = new Dialog(this);
            colorDialog.setCancelable(false);
            colorDialog.setCanceledOnTouchOutside(false);
            colorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            colorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View inflatedView = LayoutInflater.from(this).inflate(R.layout.color_picker_window, null);
            colorPickerView = (ColorPickerView) inflatedView.findViewById(R.id.colorPickerView);
            colorPickerView.setOnColorChangedListener(this);
            inflatedView.findViewById(R.id.colorDialogCancel).setOnClickListener(this);
            ((TextView) inflatedView.findViewById(R.id.dialogTitle)).setText(R.string.colorSetting);
            switch (colorOption) {
                case 1:
                    colorPickerView.setColor(toolbarColor);
                    break;
                case 2:
                    colorPickerView.setColor(toolColor);
                    break;
                case 3:
                    // Reported, so that OK without a pick keeps the pen colour.
                    colorPickerView.setColor(penColor, true);
                    break;
                case 4:
                    colorPickerView.setColor(textColor);
                    break;
            }
            colorDialog.setContentView(inflatedView);
            inflatedView.findViewById(R.id.colorPickerViewOkButton).setOnClickListener(this);
            WindowManager.LayoutParams layoutParams = colorDialog.getWindow().getAttributes();
            screenInfo.refresh();
            colorDialog.getWindow().setAttributes(layoutParams);
            colorDialog.show();
            // Back cancels like the Cancel button: the value under edit is reverted and the dialog
            // closes.
            colorDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeColorDialog();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Reverts through applyPendingColor, then drops the reference so the next open builds a fresh
     * dialog.
     */
    private void closeColorDialog() {
        applyPendingColor();
        colorDialog.dismiss();
        colorDialog = null;
    }

    /**
     * Reverts the value under edit to its backup and stores it. The pen colour only changes on OK,
     * so it is kept, or set to a selected preset. Unknown targets are ignored.
     */
    private void applyPendingColor() {
        switch (colorTarget) {
            case 1:
                toolbarColor = savedToolbarColor;
                putIntPref("280", toolbarColor);
                return;
            case 2:
                toolColor = savedToolColor;
                putIntPref("210", toolColor);
                return;
            case 3:
                // If a preset was tapped, the pen goes back to that preset's colour; for example
                // with index 2 selected, penColor becomes presetColors[2].
                if (selectedPresetIndex != -1) {
                    penColor = presetColors[selectedPresetIndex];
                }
                GradientDrawable bgDrawable = (GradientDrawable) colorSelectorButtonView.getBackground();
                bgDrawable.setColor(penColor);
                putIntPref("260", penColor);
                return;
            case 4:
                textColor = savedTextColor;
                if (editingText != null) {
                    editingText.setColor(textColor);
                }
                putIntPref("130", textColor);
                return;
            case 5:
                stickerBackgroundColor = savedStickerBackgroundColor;
                if (editingSticker != null) {
                    editingSticker.setStickerBackgroundColor(stickerBackgroundColor);
                }
                putIntPref("140", stickerBackgroundColor);
                return;
            default:
                return;
        }
    }

    /**
     * Dispatches every click from the toolbar and the dialogs by view id. After requestExit has
     * started, all clicks are ignored.
     */
    @Override
    public void onClick(View view) {
        if (!exiting) {
            final int clickedId = view.getId();
            // An unfinished polygon is closed before switching tools, opening a dialog or taking a
            // screenshot, so it is not left half drawn.
            if (canvasView.isDrawingPolygon() && (clickedId == R.id.drawTypeButton || clickedId == R.id.textButton || clickedId == R.id.settingsButton || clickedId == R.id.screenshotButton)) {
                canvasView.closePolygon();
            }
            switch (clickedId) {
                case R.id.buttonLineArrow:
                    // Line tools cannot be filled, so the fill box is disabled. The choice stays
                    // pending in lineType until the pen dialog's OK.
                    fillCheckBox.setEnabled(false);
                    lineType = 6;
                    resetToolHighlights();
                    highlightSelectedLine();
                    return;
                case R.id.buttonLineNormal:
                    lineType = 0;
                    fillCheckBox.setEnabled(false);
                    resetToolHighlights();
                    highlightSelectedLine();
                    return;
                case R.id.buttonLineStraight:
                    lineType = 2;
                    fillCheckBox.setEnabled(false);
                    resetToolHighlights();
                    highlightSelectedLine();
                    return;
                case R.id.buttonLineStyled:
                    lineType = 1;
                    fillCheckBox.setEnabled(false);
                    resetToolHighlights();
                    highlightSelectedLine();
                    return;
                case R.id.buttonOpenFile:
                    // The dialog is dismissed through the UI handler, which runs after the viewer
                    // intent below has been sent.
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            MainService.this.mainDialog.dismiss();
                        }
                    });
                    switch (captureType) {
                        case 1:
                            Intent openPicture = new Intent();
                            // A service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is
                            // required to start an activity from it.
                            openPicture.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            openPicture.setAction(Intent.ACTION_VIEW);
                            openPicture.setDataAndType(Uri.parse("file://" + imagePath), "image/jpeg");
                            startActivity(openPicture);
                            return;
                        case 2:
                            Intent openVideo = new Intent();
                            openVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            openVideo.setAction(Intent.ACTION_VIEW);
                            openVideo.setDataAndType(Uri.parse("file://" + videoPath), "video/mp4");
                            startActivity(openVideo);
                            return;
                        default:
                            return;
                    }
                case R.id.buttonShareFile:
                    mainDialog.dismiss();
                    switch (captureType) {
                        case 1:
                            shareImage(imagePath);
                            return;
                        case 2:
                            shareVideo(videoPath);
                            return;
                        default:
                            return;
                    }
                case R.id.button_close_window:
                    // Close first handles an open colour dialog, reverting its colour. Only when
                    // none is open does it close the main dialog, and it also finishes the help
                    // tutorial if that is what is showing.
                    if (colorDialog != null && colorDialog.isShowing()) {
                        applyPendingColor();
                        colorDialog.dismiss();
                        colorDialog = null;
                        return;
                    } else if (mainDialog == null || !mainDialog.isShowing()) {
                        return;
                    } else {
                        if (helpView == null || helpView.getVisibility() != View.VISIBLE) {
                            mainDialog.dismiss();
                            return;
                        } else {
                            mainDialog.dismiss();
                            dismissHelpTutorial();
                            return;
                        }
                    }
                case R.id.colorDialogCancel:
                    closeColorDialog();
                    return;
                case R.id.colorPickerViewOkButton:
                    // OK in the colour dialog stores the value for the current target. Text,
                    // toolbar and icon colours were already applied live by onColorChanged, so
                    // they are only saved.
                    if (colorTarget == 4) {
                        putIntPref("130", textColor);
                    } else if (colorTarget == 3) {
                        // A picked pen colour clears the preset selection, so a later
                        // pushPresetColor shifts from the last slot instead of a tapped one.
                        selectedPresetIndex = -1;
                        penColor = pickedColor;
                        GradientDrawable bgDrawable = (GradientDrawable) colorSelectorButtonView.getBackground();
                        bgDrawable.setColor(penColor);
                        strokeSizePoint.setColor(penColor);
                        strokeSizePoint.invalidate();
                        putIntPref("260", penColor);
                    } else if (colorTarget == 1) {
                        putIntPref("280", toolbarColor);
                    } else if (colorTarget == 2) {
                        putIntPref("210", toolColor);
                    }
                    colorDialog.dismiss();
                    return;
                case R.id.colorSelectorButton:
                    showColorDialog(colorTarget);
                    return;
                // Clears both stickers and strokes; clearStickers saves the sticker-free file.
                case R.id.deleteButton:
                    clearStickers();
                    canvasView.clear();
                    clickCount++;
                    return;
                case R.id.dialogOkButton:
                    // While a screenshot request is pending, no colour is stored. After dismissal,
                    // the OK action of a tip dialog runs, for example the screenshot tip then
                    // starts the capture.
                    if (!screenshotRequested && !screenshotInProgress) {
                        if (colorTarget == 4) {
                            putIntPref("130", textColor);
                        } else if (colorTarget == 3) {
                            putIntPref("260", penColor);
                        } else if (colorTarget == 1) {
                            putIntPref("280", toolbarColor);
                        } else if (colorTarget == 2) {
                            putIntPref("210", toolColor);
                        }
                    }
                    mainDialog.dismiss();
                    dialogContentView = null;
                    if (dialogOkAction != null) {
                        dialogOkAction.run();
                        return;
                    }
                    return;
                case R.id.drawTypeButton:
                    showPenSettings();
                    clickCount++;
                    return;
                case R.id.editTextOkButton:
                    // Blank text is ignored, which matches the disabled OK button.
                    if (textEditField.getText().toString().trim().length() > 0) {
                        if (editingText != null) {
                            // Editing stores the trimmed text and the current size, and either the
                            // text colour (target 4) or the sticker background (target 5) from the
                            // picker.
                            editingText.setText(textEditField.getText().toString().trim());
                            editingText.setTextSize(textSize);
                            if (colorTarget == 4) {
                                editingText.setColor(colorPickerView.getColor());
                                putIntPref("130", colorPickerView.getColor());
                            } else if (colorTarget == 5) {
                                editingSticker.setStickerBackgroundColor(colorPickerView.getColor());
                                putIntPref("140", colorPickerView.getColor());
                            }
                            TextSticker currentTextSticker = (TextSticker) editingSticker.getSticker();
                            currentTextSticker.setShape(editingText);
                            editingSticker.setSticker(currentTextSticker);
                            editingSticker.invalidate();
                            editingText = null;
                            editingSticker = null;
                            drawPanelLayout.invalidate();
                            mainDialog.dismiss();
                        } else {
                            // A new sticker keeps the text as typed and uses the picker's colour.
                            // The text tip then opens unless key 190 is set.
                            addTextSticker(textEditField.getText().toString(), colorPickerView.getColor(), textSize);
                            drawPanelLayout.invalidate();
                            mainDialog.dismiss();
                            showTextTip();
                        }
                        dialogContentView = null;
                        // Adding or editing text brings a hidden drawing back into view.
                        if (!drawingVisible) {
                            showDrawing();
                        }
                        // Restores the committed tool, then saves the changed stickers.
                        canvasView.setToolMode(savedLineType, prefs.getBoolean("120", false));
                        saveCanvasState();
                        canvasDirty = false;
                        return;
                    }
                    return;
                case R.id.ellipseButton:
                    fillCheckBox.setEnabled(true);
                    lineType = 4;
                    resetToolHighlights();
                    highlightSelectedLine();
                    return;
                case R.id.exitButton:
                    requestExit();
                    return;
                case R.id.helpButton:
                    showHelp();
                    clickCount++;
                    return;
                // Until key 160 exists the hide tip opens first; its OK hides the toolbar, and 160
                // is only written if the checkbox was ticked. After that the button toggles the
                // toolbar directly.
                case R.id.hideButton:
                    if (isRecording()) {
                        onFeatureDisabled();
                    } else if (!prefs.contains("160")) {
                        showHideToolTip();
                    } else {
                        toggleToolbar();
                    }
                    clickCount++;
                    return;
                case R.id.hideDrawingButton:
                    // false means a hide may first show a due ad.
                    toggleDrawingVisibility(false);
                    clickCount++;
                    return;
                case R.id.penSettingOkButton:
                    applyPenSettings();
                    return;
                case R.id.pen_setting_cancel:
                    cancelPenSettings();
                    return;
                case R.id.polygonButton:
                    fillCheckBox.setEnabled(true);
                    lineType = 5;
                    resetToolHighlights();
                    highlightSelectedLine();
                    return;
                case R.id.pre_color1:
                    // Previews a preset colour and remembers its index; on OK, pushPresetColor
                    // moves that colour to the front.
                    setPenColor(presetColors[0]);
                    selectedPresetIndex = 0;
                    return;
                case R.id.pre_color2:
                    setPenColor(presetColors[1]);
                    selectedPresetIndex = 1;
                    return;
                case R.id.pre_color3:
                    setPenColor(presetColors[2]);
                    selectedPresetIndex = 2;
                    return;
                case R.id.pre_color4:
                    setPenColor(presetColors[3]);
                    selectedPresetIndex = 3;
                    return;
                case R.id.pre_color5:
                    setPenColor(presetColors[4]);
                    selectedPresetIndex = 4;
                    return;
                case R.id.pre_color6:
                    setPenColor(presetColors[5]);
                    selectedPresetIndex = 5;
                    return;
                case R.id.rectangleButton:
                    fillCheckBox.setEnabled(true);
                    lineType = 3;
                    resetToolHighlights();
                    highlightSelectedLine();
                    return;
                case R.id.redoButton:
                    canvasView.redo();
                    return;
                case R.id.rotateButton:
                    if (isRecording()) {
                        onFeatureDisabled();
                    } else {
                        showPositionDialog();
                    }
                    clickCount++;
                    return;
                case R.id.screenshotButton:
                    // Before Lollipop, a message explains the requirement. Otherwise the
                    // screenshot tip opens until key 180 is true, and after that the capture
                    // starts at once.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        showDialog(getString(R.string.failed), null, getString(R.string.androidApiRequired), null, false, false);
                    } else if (isRecording()) {
                        onFeatureDisabled();
                    } else if (!prefs.getBoolean("180", false)) {
                        showScreenshotTip();
                    } else {
                        screenshotRequested = true;
                        takeScreenshot();
                    }
                    clickCount++;
                    return;
                case R.id.settingOkButton:
                    confirmSettings();
                    return;
                case R.id.settingsButton:
                    if (isRecording()) {
                        onFeatureDisabled();
                    } else {
                        showToolbarSettings();
                    }
                    clickCount++;
                    return;
                case R.id.textButton:
                    if (mainDialog != null && mainDialog.isShowing()) {
                        return;
                    }
                    if (!isRecording()) {
                        showTextEditDialog(null, prefs.getInt("130", Color.BLACK));
                        ((TextView) dialogContentView.findViewById(R.id.dialogTitle)).setText(getString(R.string.addTextTitle));
                    } else {
                        onFeatureDisabled();
                    }
                    clickCount++;
                    return;
                case R.id.textedit_setting_cancel:
                    closeTextEditor();
                    return;
                case R.id.tool_screen_bottom:
                    // The old edge is recorded before the new one so updateToolbarPosition can
                    // tell whether the axis changed. The edge is then stored under key 290.
                    previousToolbarPosition = toolbarPosition;
                    toolbarPosition = 3;
                    updateToolbarPosition();
                    putIntPref("290", toolbarPosition);
                    mainDialog.dismiss();
                    return;
                case R.id.tool_screen_left:
                    previousToolbarPosition = toolbarPosition;
                    toolbarPosition = 0;
                    updateToolbarPosition();
                    putIntPref("290", toolbarPosition);
                    mainDialog.dismiss();
                    return;
                case R.id.tool_screen_right:
                    previousToolbarPosition = toolbarPosition;
                    toolbarPosition = 2;
                    updateToolbarPosition();
                    putIntPref("290", toolbarPosition);
                    mainDialog.dismiss();
                    return;
                case R.id.tool_screen_top:
                    previousToolbarPosition = toolbarPosition;
                    toolbarPosition = 1;
                    updateToolbarPosition();
                    putIntPref("290", toolbarPosition);
                    mainDialog.dismiss();
                    return;
                case R.id.toolbar_setting_cancel:
                    cancelToolbarSettings();
                    return;
                case R.id.undoButton:
                    undoDraw();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Previews a pen colour on the selector button and the stroke sample; nothing is stored until
     * the pen dialog's OK.
     */
    private void setPenColor(int color) {
        penColor = color;
        GradientDrawable bgDrawable = (GradientDrawable) colorSelectorButtonView.getBackground();
        bgDrawable.setColor(penColor);
        strokeSizePoint.setColor(penColor);
        strokeSizePoint.invalidate();
    }

    /**
     * After rotation or a size change, the screen size is refreshed and the open dialog is
     * adapted. A text tip is refilled, help is rebuilt from scratch, and other generic dialogs get
     * new height caps. The text editor is rebuilt on compact screens so the layout for the new
     * orientation is used.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (screenRecorder != null) {
            screenRecorder.onConfigurationChanged(newConfig);
        }
        screenInfo.refresh();
        screenHeight = screenInfo.getHeight();
        screenWidth = screenInfo.getWidth();
        if (mainDialog != null && mainDialog.isShowing()) {
            LayoutParams dialogLayoutParams = mainDialog.getWindow().getAttributes();
            if (dialogContentView == null || !"460".equals(dialogContentView.getTag())) {
                if (dialogLayout != null) {
                    if ("470".equals(dialogLayout.getTag())) {
                        // prepareDialog reuses the showing dialog, so the tip is filled again in
                        // place.
                        showTextTip();
                    } else if ("480".equals(dialogLayout.getTag())) {
                        // Help moves views between parents, so it is torn down completely and
                        // rebuilt.
                        mainDialog.dismiss();
                        mainDialog = null;
                        dialogLayout = null;
                        helpView = null;
                        showHelp();
                    } else {
                        Point displaySize = ScreenUtils.getDisplaySize(getApplicationContext());
                        int maxHeight;
                        if (screenHeight - displaySize.y > screenHeight / 2) {
                            maxHeight = (screenHeight - ScreenUtils.getStatusBarHeight(getResources())) - displaySize.y;
                            if (DimenUtils.pxToDp(this, maxHeight) > 412) {
                                maxHeight = DimenUtils.dpToPixelsInt(this, 412f);
                            }
                            dialogLayout.setMaxHeight(maxHeight);
                        } else {
                            maxHeight = screenHeight - ScreenUtils.getStatusBarHeight(getResources());
                            if (DimenUtils.pxToDp(this, maxHeight) > 412) {
                                maxHeight = DimenUtils.dpToPixelsInt(this, 412f);
                            }
                            dialogLayout.setMaxHeight(maxHeight);
                        }
                    }
                }
            } else if (screenInfo.getHeight() <= DimenUtils.dpToPixelsInt(this, 412f) || screenInfo.getWidth() <= DimenUtils.dpToPixelsInt(this, 412f)) {
                // The typed text and the colour currently shown are carried into the rebuilt
                // editor.
                String currentText = textEditField.getText().toString();
                int currentTextColor = textEditField.getCurrentTextColor();
                // The colour from before the preview is what the rebuilt editor backs up.
                textColor = savedTextColor;
                mainDialog.dismiss();
                mainDialog = null;
                dialogContentView = null;
                showTextEditDialog(currentText, currentTextColor);
            }
            // The colour dialog is reset to wrap its content for the new size.
            if (colorDialog != null && colorDialog.isShowing()) {
                dialogLayoutParams = colorDialog.getWindow().getAttributes();
                dialogLayoutParams.width = LayoutParams.WRAP_CONTENT;
                dialogLayoutParams.height = LayoutParams.WRAP_CONTENT;
                colorDialog.getWindow().setAttributes(dialogLayoutParams);
            }
            // In the position dialog, the icon for the current edge is tinted again as selected.
            View lastTouchedView = mainDialog.findViewById(R.id.tool_screen_top);
            if (lastTouchedView != null) {
                topPositionView = (ImageView) lastTouchedView;
                rightPositionView = (ImageView) mainDialog.findViewById(R.id.tool_screen_right);
                bottomPositionView = (ImageView) mainDialog.findViewById(R.id.tool_screen_bottom);
                leftPositionView = (ImageView) mainDialog.findViewById(R.id.tool_screen_left);
                switch (toolbarPosition) {
                    case 0:
                        lastTouchedView = leftPositionView;
                        break;
                    case 1:
                        lastTouchedView = topPositionView;
                        break;
                    case 2:
                        lastTouchedView = rightPositionView;
                        break;
                    case 3:
                        lastTouchedView = bottomPositionView;
                        break;
                    default:
                        lastTouchedView = leftPositionView;
                        break;
                }
                tintImage((ImageView) lastTouchedView, getResources().getColor(R.color.position_setting_dialog_icons_selected));
            }
        }
        // The toolbar is always moved to its edge for the new screen size.
        updateToolbarPosition();
    }

    /**
     * Sets up the handler, preferences and ads, builds the overlay windows, then loads the stored
     * values and applies them to the canvas and toolbar. The ordering matters because
     * createOverlayViews must create canvasView before it is configured.
     */
    @Override
    public void onCreate() {
        // Created on the main thread, which onCreate runs on, so postToUi always targets the UI
        // thread.
        uiHandler = new Handler();
        adShown = false;
        // Starting the ad clock now means no ad is due during the first 180 seconds.
        lastAdTime = System.currentTimeMillis();
        setTheme(android.R.style.Theme_Holo_Light);
        random = new Random();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        prefs = getSharedPreferences("C1", MODE_PRIVATE);
        canvasPrefs = getSharedPreferences("C2", MODE_PRIVATE);
        helperHolder = new HelperHolder();
        screenInfo = new ScreenInfo(windowManager);
        defaultColorIndex = -1;
        initialPenWidth = 10;
        defaultSize = 1;
        toolbarPosition = prefs.getInt("290", 0);
        // The previous edge is seeded on the other axis so that the first updateToolbarPosition
        // rebuilds the toolbar for the stored edge. For example, a stored 2 (right) gets 1, which
        // triggers the vertical layout.
        if (toolbarPosition == 0 || toolbarPosition == 2) {
            previousToolbarPosition = 1;
        } else {
            previousToolbarPosition = 0;
        }
        initAds();
        loadAd();
        createOverlayViews();
        colorTarget = 3;
        loadPreferences();
        canvasView.setPaintStrokeColor(penColor);
        canvasView.setPaintFillColor(penColor);
        canvasView.setPaintStrokeWidth(penWidth);
        canvasView.setToolMode(savedLineType, fillEnabled);
        applyToolbarColor(toolbarColor);
        applyToolColor(toolColor);
        refreshToolIcons();
        buildNotification();
        // The first-run time is written only once, when key 230 is still 0.
        if (prefs.getLong("230", 0) == 0) {
            saveFirstRunTime();
        }
        clickCount = prefs.getInt("110", 0);
        // The rating prompt opens at startup once the stored count passes 20, unless key 170 marks
        // the rating as done.
        if (!prefs.getBoolean("170", false) && clickCount > 20) {
            clickCount = 0;
            prefs.edit().putInt("110", clickCount).commit();
            showRatingDialog(false);
        }
        // Recording needs Lollipop or later; below that, the recorder and the receiver stay null,
        // which onDestroy and onConfigurationChanged check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            screenRecorder = ScreenRecorder.getInstance(getApplicationContext(), StoragePaths.recordingDir);
            recordReceiver = new ScreenRecordReceiver();
            recordReceiver.service = this;
            IntentFilter recordFilter = new IntentFilter("com.cyrodor.screen_rec.RECORD_START");
            recordFilter.addAction("com.cyrodor.screen_rec.RECORD_STOP");
            getApplicationContext().registerReceiver(recordReceiver, recordFilter);
        }
    }

    /**
     * Sets up the ad manager and its listener. The listener keeps the ad clock, reloads after
     * failures and closes, and runs the action queued by runAfterAd.
     */
    private void initAds() {
        AdInit.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        adManager = new AdManager(getApplicationContext());
        adManager.setListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Any failure code other than 2 starts another load request at once.
                if (errorCode != 2) {
                    loadAd();
                }
            }

            @Override
            public void onAdShown() {
                // A shown ad restarts the 180-second interval, and the running count is stored
                // under key 430.
                MainService.this.lastAdTime = System.currentTimeMillis();
                adCount++;
                prefs.edit().putInt("430", MainService.this.adCount).commit();
                adShown = true;
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
                // Closing restarts the interval and preloads the next ad. The queued action then
                // runs once, on the UI handler or on a new thread, and is cleared.
                lastAdTime = System.currentTimeMillis();
                loadAd();
                if (pendingAction != null) {
                    if (runPendingOnMain) {
                        postToUi(pendingAction);
                    } else {
                        new Thread(pendingAction).start();
                    }
                    pendingAction = null;
                }
            }
        });
        adManager.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    }

    /**
     * Stores the six slot flags under keys 360 to 410 and the six colours under keys 300 to 350 in
     * one commit.
     */
    private void savePresetColors() {
        Editor editor = prefs.edit();
        editor.putBoolean("360", presetUsed[0]);
        editor.putBoolean("370", presetUsed[1]);
        editor.putBoolean("380", presetUsed[2]);
        editor.putBoolean("390", presetUsed[3]);
        editor.putBoolean("400", presetUsed[4]);
        editor.putBoolean("410", presetUsed[5]);
        editor.putInt("300", presetColors[0]);
        editor.putInt("310", presetColors[1]);
        editor.putInt("320", presetColors[2]);
        editor.putInt("330", presetColors[3]);
        editor.putInt("340", presetColors[4]);
        editor.putInt("350", presetColors[5]);
        editor.commit();
    }

    /**
     * Missing keys give light grey, unused slots.
     */
    private void loadPresetColors() {
        presetUsed[0] = prefs.getBoolean("360", false);
        presetUsed[1] = prefs.getBoolean("370", false);
        presetUsed[2] = prefs.getBoolean("380", false);
        presetUsed[3] = prefs.getBoolean("390", false);
        presetUsed[4] = prefs.getBoolean("400", false);
        presetUsed[5] = prefs.getBoolean("410", false);
        presetColors[0] = prefs.getInt("300", Color.LTGRAY);
        presetColors[1] = prefs.getInt("310", Color.LTGRAY);
        presetColors[2] = prefs.getInt("320", Color.LTGRAY);
        presetColors[3] = prefs.getInt("330", Color.LTGRAY);
        presetColors[4] = prefs.getInt("340", Color.LTGRAY);
        presetColors[5] = prefs.getInt("350", Color.LTGRAY);
    }

    /**
     * Loads the stored settings and makes each saved* backup equal to its current value, so a
     * cancel before any change restores nothing new.
     */
    private void loadPreferences() {
        penColor = prefs.getInt("260", Color.GREEN);
        loadPresetColors();
        penWidth = prefs.getInt("270", 10);
        toolbarColor = prefs.getInt("280", ColorDefaults.TOOLBAR_COLOR);
        toolColor = prefs.getInt("210", Color.WHITE);
        // The default text size comes from a dimension resource in pixels.
        textSize = prefs.getInt("150", getResources().getDimensionPixelSize(R.dimen.default_text_font));
        savedLineType = prefs.getInt("250", 0);
        fillEnabled = prefs.getBoolean("120", false);
        textColor = prefs.getInt("130", Color.BLACK);
        stickerBackgroundColor = prefs.getInt("140", Color.TRANSPARENT);
        // Icon size defaults to 33 dp.
        iconSize = prefs.getInt("220", 33);
        savedToolColor = toolColor;
        savedToolbarColor = toolbarColor;
        savedPenColor = penColor;
        savedTextColor = textColor;
        savedStickerBackgroundColor = stickerBackgroundColor;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The pen seek bar previews the width on the stroke sample only; the canvas gets it on OK.
        if (seekBar == penSizeSeekBar) {
            penWidth = progress;
            strokeSizePoint.setSize(penWidth);
            strokeSizePoint.invalidate();
        } else if (seekBar == sizeSeekBar) {
            // The icon seek bar starts at 15 dp, so progress 18 gives 33 dp, and the toolbar
            // resizes live.
            iconSize = progress + 15;
            refreshToolIcons();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: if the process is killed, the system recreates the service and calls this again
        // with a null intent, which is ignored here.
        return Service.START_STICKY;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Builds a generic dialog through showDialog, then swaps its content for the four edge icons.
     * An outside tap closes it, and the icon for the current edge is shown selected and tinted.
     */
    private void showPositionDialog() {
        if (mainDialog == null || !mainDialog.isShowing()) {
            LayoutInflater inflater = LayoutInflater.from(this);
            showDialog(getString(R.string.toolbarPosition), null, null, null, false, true);
            dialogContentView = (InsideScreenLinearLayout) inflater.inflate(R.layout.position_setting, null);
            mainDialog.setContentView(dialogContentView);
            mainDialog.setCanceledOnTouchOutside(true);
            mainDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            int iconColor = getResources().getColor(R.color.position_setting_dialog_icons);
            ImageView targetImageView;
            leftPositionView = (ImageView) dialogContentView.findViewById(R.id.tool_screen_left);
            tintImage(leftPositionView, iconColor);
            leftPositionView.setOnClickListener(this);
            topPositionView = (ImageView) dialogContentView.findViewById(R.id.tool_screen_top);
            tintImage(topPositionView, iconColor);
            topPositionView.setOnClickListener(this);
            rightPositionView = (ImageView) dialogContentView.findViewById(R.id.tool_screen_right);
            tintImage(rightPositionView, iconColor);
            rightPositionView.setOnClickListener(this);
            bottomPositionView = (ImageView) dialogContentView.findViewById(R.id.tool_screen_bottom);
            tintImage(bottomPositionView, iconColor);
            bottomPositionView.setOnClickListener(this);
            switch (toolbarPosition) {
                case 0:
                    leftPositionView.setImageResource(R.drawable.ic_toolbar_left_selected);
                    targetImageView = leftPositionView;
                    break;
                case 1:
                    topPositionView.setImageResource(R.drawable.ic_toolbar_top_selected);
                    targetImageView = topPositionView;
                    break;
                case 2:
                    rightPositionView.setImageResource(R.drawable.ic_toolbar_right_selected);
                    targetImageView = rightPositionView;
                    break;
                case 3:
                    bottomPositionView.setImageResource(R.drawable.ic_toolbar_bottom_selected);
                    targetImageView = bottomPositionView;
                    break;
                default:
                    leftPositionView.setImageResource(R.drawable.ic_toolbar_left_selected);
                    targetImageView = leftPositionView;
                    break;
            }
            tintImage(targetImageView, getResources().getColor(R.color.position_setting_dialog_icons_selected));
            WindowManager.LayoutParams layoutParams = mainDialog.getWindow().getAttributes();
            screenInfo.refresh();
            layoutParams.width = LayoutParams.WRAP_CONTENT;
            layoutParams.height = LayoutParams.WRAP_CONTENT;
            mainDialog.getWindow().setAttributes(layoutParams);
            mainDialog.show();
            mainDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        mainDialog.dismiss();
                        MainService.this.dialogContentView = null;
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Moves penColor to the front of the presets. With no preset tapped, the list shifts right and
     * the last colour drops: [A,B,C,D,E,F] becomes [new,A,B,C,D,E]. With preset 2 tapped, penColor
     * is C and only slots 0 and 1 shift, so the list becomes [C,A,B,D,E,F].
     */
    private void pushPresetColor() {
        int lastPresetIndex;
        int newColorIndex;
        if (selectedPresetIndex == -1) {
            lastPresetIndex = presetColors.length - 1;
        } else {
            lastPresetIndex = selectedPresetIndex;
            selectedPresetIndex = -1;
        }
        newColorIndex = lastPresetIndex;
        while (newColorIndex > 0) {
            presetColors[newColorIndex] = presetColors[newColorIndex - 1];
            newColorIndex--;
        }
        presetColors[0] = penColor;
        int i = 0;
        // Marks the first unused slot up to the shifted range, so the count of used slots grows
        // with the colours pushed; for example flags [T,T,F,F,F,F] gain slot 2.
        while (i <= lastPresetIndex) {
            if (!presetUsed[i]) {
                presetUsed[i] = true;
                break;
            }
            i++;
        }
    }

    /**
     * Wires the six preset buttons in the pen dialog to onClick and colours them; it needs
     * dialogContentView to hold the pen dialog.
     */
    private void bindPresetColors() {
        if (dialogContentView != null) {
            LinearLayout presetPanel = (LinearLayout) dialogContentView.findViewById(R.id.pre_color_panel);
            presetPanel.findViewById(R.id.pre_color1).setOnClickListener(this);
            presetPanel.findViewById(R.id.pre_color2).setOnClickListener(this);
            presetPanel.findViewById(R.id.pre_color3).setOnClickListener(this);
            presetPanel.findViewById(R.id.pre_color4).setOnClickListener(this);
            presetPanel.findViewById(R.id.pre_color5).setOnClickListener(this);
            presetPanel.findViewById(R.id.pre_color6).setOnClickListener(this);
            styleColorPreset(R.id.pre_color1, presetPanel, presetUsed[0], presetColors[0]);
            styleColorPreset(R.id.pre_color2, presetPanel, presetUsed[1], presetColors[1]);
            styleColorPreset(R.id.pre_color3, presetPanel, presetUsed[2], presetColors[2]);
            styleColorPreset(R.id.pre_color4, presetPanel, presetUsed[3], presetColors[3]);
            styleColorPreset(R.id.pre_color5, presetPanel, presetUsed[4], presetColors[4]);
            styleColorPreset(R.id.pre_color6, presetPanel, presetUsed[5], presetColors[5]);
        }
    }

    /**
     * Used slots are enabled and opaque; unused ones keep their colour but are disabled and drawn
     * at 20% alpha.
     */
    private void styleColorPreset(int resId, View presetPanel, boolean isActive, int colorValue) {
        View colorButton = presetPanel.findViewById(resId);
        if (isActive) {
            colorButton.setEnabled(true);
            colorButton.setAlpha(1.0f);
            GradientDrawable bgDrawable = (GradientDrawable) colorButton.getBackground();
            bgDrawable.setColor(colorValue);
            return;
        }
        GradientDrawable bgDrawable = (GradientDrawable) colorButton.getBackground();
        bgDrawable.setColor(colorValue);
        colorButton.setEnabled(false);
        colorButton.setAlpha(0.2f);
    }

    /**
     * Commits the pen dialog: the pending line type and fill flag go to the canvas and to keys 250
     * and 120, the colour and width to keys 260 and 270. A changed colour is pushed into the
     * presets before they are saved.
     */
    private void applyPenSettings() {
        savedLineType = lineType;
        fillEnabled = fillCheckBox.isChecked();
        putBoolPref("120", fillEnabled);
        canvasView.setToolMode(savedLineType, fillEnabled);
        saveLineType(savedLineType);
        putIntPref("260", penColor);
        putIntPref("270", penWidth);
        canvasView.setPaintStrokeColor(penColor);
        canvasView.setPaintFillColor(penColor);
        if (penColor != savedPenColor) {
            pushPresetColor();
        }
        savePresetColors();
        // Reads key 250, which saveLineType has just written, so the highlight matches the
        // committed type.
        updateLineTypeButtons();
        restoreToolsAfterCancel();
        mainDialog.dismiss();
        canvasView.setPaintStrokeWidth(penWidth);
    }

    /**
     * Reverts the colour and width to the values from when the dialog opened and stores them
     * again. The pending line type is dropped, because showPenSettings reloads it from
     * savedLineType.
     */
    private void cancelPenSettings() {
        penColor = savedPenColor;
        penWidth = savedPenWidth;
        fillEnabled = prefs.getBoolean("120", false);
        putIntPref("260", penColor);
        putIntPref("270", penWidth);
        mainDialog.dismiss();
    }

    /**
     * Opens the pen dialog once no dialog is showing. The current colour and width are snapshotted
     * for cancel, lineType starts at the committed type, and colorTarget is set to the pen.
     */
    private void showPenSettings() {
        if (mainDialog == null || !mainDialog.isShowing()) {
            savedPenColor = penColor;
            dialogContentView = (InsideScreenLinearLayout) LayoutInflater.from(this).inflate(R.layout.pen_setting_window, null);
            ((TextView) dialogContentView.findViewById(R.id.dialogTitle)).setText(getString(R.string.drawSetting));
            dialogContentView.findViewById(R.id.penSettingOkButton).setOnClickListener(this);
            dialogContentView.findViewById(R.id.pen_setting_cancel).setOnClickListener(this);
            bindPresetColors();
            lineType = savedLineType;
            mainDialog = new Builder(this).setView(dialogContentView).setCancelable(false).create();
            mainDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mainDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            lineNormalView = (ImageView) dialogContentView.findViewById(R.id.buttonLineNormal);
            lineNormalView.setOnClickListener(this);
            lineStyledView = (ImageView) dialogContentView.findViewById(R.id.buttonLineStyled);
            lineStyledView.setOnClickListener(this);
            lineStraightView = (ImageView) dialogContentView.findViewById(R.id.buttonLineStraight);
            lineStraightView.setOnClickListener(this);
            lineArrowView = (ImageView) dialogContentView.findViewById(R.id.buttonLineArrow);
            lineArrowView.setOnClickListener(this);
            colorSelectorButtonView = (Button) dialogContentView.findViewById(R.id.colorSelectorButton);
            colorSelectorButtonView.setOnClickListener(this);
            GradientDrawable bgDrawable = (GradientDrawable) colorSelectorButtonView.getBackground();
            bgDrawable.setColor(penColor);

            rectangleView = (ImageView) dialogContentView.findViewById(R.id.rectangleButton);
            rectangleView.setOnClickListener(this);
            ellipseButtonView = (ImageView) dialogContentView.findViewById(R.id.ellipseButton);
            ellipseButtonView.setOnClickListener(this);
            polygonButtonView = (ImageView) dialogContentView.findViewById(R.id.polygonButton);
            polygonButtonView.setOnClickListener(this);
            fillCheckBox = (CheckBox) dialogContentView.findViewById(R.id.fillCheckBox);
            // The listener is attached before setChecked, so the stored fill value also reaches
            // fillEnabled.
            fillCheckBox.setOnCheckedChangeListener(this);
            fillCheckBox.setChecked(prefs.getBoolean("120", false));
            // The shape buttons and the fill box must already be found, because this highlights
            // and enables them.
            updateLineTypeButtons();
            strokeSizePoint = (Circle) dialogContentView.findViewById(R.id.strokeSizePoint);
            strokeSizePoint.setColor(penColor);
            strokeSizePoint.setSize(penWidth);
            penSizeSeekBar = (SeekBar) dialogContentView.findViewById(R.id.penSizeSeekBar);
            // The width backup is taken right before the seek bar gets its starting value.
            savedPenWidth = penWidth;
            penSizeSeekBar.setProgress(penWidth);
            penSizeSeekBar.setOnSeekBarChangeListener(this);
            colorTarget = 3;
            WindowManager.LayoutParams layoutParams = mainDialog.getWindow().getAttributes();
            screenInfo.refresh();
            mainDialog.show();
            int maxHeight;
            Point displaySize = ScreenUtils.getDisplaySize(getApplicationContext());
            if (screenHeight - displaySize.y > screenHeight / 2) {
                maxHeight = (screenHeight - ScreenUtils.getStatusBarHeight(getResources())) - displaySize.y;
                if (DimenUtils.pxToDp(this, maxHeight) > 412) {
                    maxHeight = DimenUtils.dpToPixelsInt(this, 412f);
                }
                dialogContentView.setMaxHeight(maxHeight);
            } else {
                maxHeight = screenHeight - ScreenUtils.getStatusBarHeight(getResources());
                if (DimenUtils.pxToDp(this, maxHeight) > 412) {
                    maxHeight = DimenUtils.dpToPixelsInt(this, 412f);
                }
                dialogContentView.setMaxHeight(maxHeight);
            }
            mainDialog.getWindow().setAttributes(layoutParams);
            // Back acts as Cancel for the pen dialog.
            mainDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        cancelPenSettings();
                        dialogContentView = null;
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Builds a text sticker, stores its colour and size as the new text defaults, and centres it
     * in the panel: a 300 x 100 sticker in a 1080 x 1920 panel goes to (390, 910). The new sticker
     * starts selected. The caller saves the canvas.
     */
    private StickerView addTextSticker(String inText, int color, int inSize) {
        TextShape textShape = new TextShape(inText);
        // The colours are backed up here so a later cancel of the text editor returns to these
        // values.
        backupStickerColors();
        textShape.setTextSize(inSize);
        textShape.setColor(color);
        putIntPref("130", color);
        putIntPref("150", inSize);
        TextSticker textSticker = new TextSticker(textShape);
        textSticker.setStrokeWidth(0.0f);
        textSticker.setStyle(Paint.Style.FILL_AND_STROKE);
        StickerView stickerView = new StickerView(this, textSticker, stickerDeleteBitmap, stickerRotateBitmap);
        stickerView.moveTo((int) ((drawPanelLayout.getWidth() - textSticker.getWidth()) / 2f), (int) ((drawPanelLayout.getHeight() - textSticker.getHeight()) / 2f));
        stickerView.addListener(this);
        stickerView.setStickerSelected(true);
        stickerView.setLayoutParams(stickerLayoutParams);
        drawPanelLayout.addView(stickerView);
        stickers.add(stickerView);
        return stickerView;
    }

    /**
     * Opens the toolbar dialog once no dialog is showing. The values are backed up for cancel
     * first, and the picker starts on the toolbar background (target 1).
     */
    public void showToolbarSettings() {
        if (mainDialog == null || !mainDialog.isShowing()) {
            backupToolbarSettings();
            colorTarget = 1;
            dialogContentView = (InsideScreenLinearLayout) LayoutInflater.from(this).inflate(R.layout.setting_window, null);
            ((TextView) dialogContentView.findViewById(R.id.dialogTitle)).setText(getString(R.string.toolbarSetting));
            dialogContentView.findViewById(R.id.toolbar_setting_cancel).setOnClickListener(this);
            dialogContentView.findViewById(R.id.settingOkButton).setOnClickListener(this);
            mainDialog = new Builder(this).setView(dialogContentView).setCancelable(false).create();
            mainDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mainDialog.setCanceledOnTouchOutside(false);
            mainDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            colorPickerView = (ColorPickerView) dialogContentView.findViewById(R.id.colorPickerView);
            colorPickerView.setOnColorChangedListener(this);
            colorPickerView.setColor(toolbarColor, true);
            colorPickerView.invalidate();
            sizeLabel = (TextView) dialogContentView.findViewById(R.id.sizeLabel);
            sizeSeekBar = (SeekBar) dialogContentView.findViewById(R.id.sizeSeekBar);
            // The seek bar counts from 15 dp, matching onProgressChanged.
            sizeSeekBar.setProgress(iconSize - 15);
            sizeSeekBar.setOnSeekBarChangeListener(this);
            colorRadioGroup = (RadioGroup) dialogContentView.findViewById(R.id.radioGroupColor);
            colorRadioGroup.setOnCheckedChangeListener(this);
            WindowManager.LayoutParams dialogLayoutParams = mainDialog.getWindow().getAttributes();
            screenInfo.refresh();
            mainDialog.show();
            mainDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        cancelToolbarSettings();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * OK: closes the dialog, then stores and applies the current values.
     */
    private void confirmSettings() {
        mainDialog.dismiss();
        saveSettings();
    }

    /**
     * Puts back the icon size and both colours from the backup, applies them, then saveSettings
     * stores the restored values.
     */
    private void cancelToolbarSettings() {
        iconSize = savedIconSize;
        toolbarColor = savedToolbarColor;
        toolColor = savedToolColor;
        applyToolbarColor(savedToolbarColor);
        applyToolColor(savedToolColor);
        refreshToolIcons();
        saveSettings();
        mainDialog.dismiss();
        dialogContentView = null;
    }

    public void onFeatureDisabled() {
    }

    public void backupToolbarSettings() {
        savedIconSize = iconSize;
        savedToolbarColor = toolbarColor;
        savedToolColor = toolColor;
    }

    public void backupStickerColors() {
        savedTextColor = textColor;
        savedStickerBackgroundColor = stickerBackgroundColor;
    }

    public void saveLineType(int lineType) {
        Editor editor = prefs.edit();
        editor.putInt("250", lineType);
        editor.commit();
    }

    /**
     * Highlights the committed type's button and enables the fill box only for rectangle, ellipse
     * and polygon (3, 4 and 5).
     */
    private void updateLineTypeButtons() {
        int selectedLineType = getLineTypePref();
        resetToolHighlights();
        switch (selectedLineType) {
            case 0:
                highlightView(lineNormalView);
                fillCheckBox.setEnabled(false);
                return;
            case 1:
                highlightView(lineStyledView);
                fillCheckBox.setEnabled(false);
                return;
            case 2:
                highlightView(lineStraightView);
                fillCheckBox.setEnabled(false);
                return;
            case 3:
                highlightView(rectangleView);
                fillCheckBox.setEnabled(true);
                return;
            case 4:
                highlightView(ellipseButtonView);
                fillCheckBox.setEnabled(true);
                return;
            case 5:
                highlightView(polygonButtonView);
                fillCheckBox.setEnabled(true);
                return;
            case 6:
                highlightView(lineArrowView);
                fillCheckBox.setEnabled(false);
                return;
            default:
                return;
        }
    }

    public void saveFirstRunTime() {
        Editor editor = prefs.edit();
        editor.putLong("230", Calendar.getInstance().getTimeInMillis());
        editor.commit();
    }

    /**
     * Live preview for the current target. Text colour and sticker background recolour the edit
     * field, and icon and toolbar colours are applied at once. A pen pick is only remembered in
     * pickedColor until OK.
     */
    @Override
    public void onColorChanged(int selectedColor) {
        if (colorTarget == 4) {
            textColor = selectedColor;
            textEditField.setTextColor(textColor);
            if (editingText != null) {
                editingText.setColor(textColor);
            }
        } else if (colorTarget == 5) {
            stickerBackgroundColor = selectedColor;
            textEditField.setBackgroundColor(stickerBackgroundColor);
        } else if (colorTarget == 2) {
            applyToolColor(selectedColor);
        } else if (colorTarget == 1) {
            applyToolbarColor(selectedColor);
        } else if (colorTarget == 3) {
            pickedColor = selectedColor;
        }
    }

    public void setRatingShown(boolean ratingShown) {
        Editor editor = prefs.edit();
        editor.putBoolean("170", ratingShown);
        editor.commit();
    }

    /**
     * Shows the stored tool type on the toolbar button. An unknown type keeps the current icon,
     * but the tint is still re-applied.
     */
    public void updateDrawTypeIcon() {
        int iconResource;
        int selectedLineType = getLineTypePref();
        switch (selectedLineType) {
            case 0:
                iconResource = R.drawable.ic_line_normal;
                break;
            case 1:
                iconResource = R.drawable.ic_line_styled;
                break;
            case 2:
                iconResource = R.drawable.ic_line_straight;
                break;
            case 3:
                iconResource = R.drawable.ic_square;
                break;
            case 4:
                iconResource = R.drawable.ic_ellipse;
                break;
            case 5:
                iconResource = R.drawable.ic_polygon_outline_white;
                break;
            case 6:
                iconResource = R.drawable.ic_line_arrow;
                break;
            default:
                iconResource = -1;
                break;
        }
        if (iconResource != -1) {
            drawTypeButtonView.setImageResource(iconResource);
        }
        drawTypeButtonView.getDrawable().setColorFilter(toolColor, Mode.MULTIPLY);
    }

    /**
     * Highlights the button of the pending lineType while the pen dialog is open.
     */
    private void highlightSelectedLine() {
        switch (lineType) {
            case 0:
                highlightView(lineNormalView);
                return;
            case 1:
                highlightView(lineStyledView);
                return;
            case 2:
                highlightView(lineStraightView);
                return;
            case 3:
                highlightView(rectangleView);
                return;
            case 4:
                highlightView(ellipseButtonView);
                return;
            case 5:
                highlightView(polygonButtonView);
                return;
            case 6:
                highlightView(lineArrowView);
                return;
            default:
                return;
        }
    }

    private void highlightView(View view) {
        view.setBackgroundResource(R.drawable.shape_selected);
    }

    public void clearHighlight(View view) {
        view.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Sends the JPEG at filePath to a share target. With no app to handle it, the exception is
     * swallowed and nothing happens.
     */
    public void shareImage(String filePath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(shareIntent);
        } catch (ActivityNotFoundException activityNotFoundException) {
        }
    }

    /**
     * Same as shareImage, for a video/mp4 file.
     */
    public void shareVideo(String filePath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(shareIntent);
        } catch (ActivityNotFoundException activityNotFoundException) {
        }
    }

    /**
     * Hides or shows the toolbar and updates the notification hint to match.
     */
    public void toggleToolbar() {
        if (toolbarLayout.getVisibility() == View.VISIBLE) {
            hideToolbarViews();
            updateForegroundNotification(false);
            return;
        }
        showToolbar();
        updateForegroundNotification(true);
    }

    /**
     * Brings both windows back, then re-applies the drawing state, which hides the panel again if
     * drawing was hidden.
     */
    public void showToolbar() {
        if (foregroundNotification == null) {
            buildNotification();
        }
        drawPanelLayout.setVisibility(View.VISIBLE);
        toolbarLayout.setVisibility(View.VISIBLE);
        toggleDrawing();
    }

    /**
     * Shows tipHtml as HTML; Android N and later use the compact mode. null leaves the message
     * line hidden.
     */
    public void setDialogMessage(String tipHtml) {
        if (tipHtml != null) {
            TextView smallContentView = (TextView) dialogLayout.findViewById(R.id.dialogSmallContent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                smallContentView.setText(Html.fromHtml(tipHtml, Html.FROM_HTML_MODE_COMPACT));
            } else {
                smallContentView.setText(Html.fromHtml(tipHtml));
            }
            smallContentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the generic dialog. The checkbox reference is only refreshed when showCheckbox is
     * true, and the tip actions read it, so tips pass true. Hiding the OK button also makes the
     * stored action unreachable from it.
     */
    public void showDialog(String title, String subtitle, String tipHtml, Runnable pendingAction, boolean showCheckbox, boolean showOkButton) {
        dialogOkAction = pendingAction;
        prepareDialog();
        if (title != null) {
            setDialogTitle(title);
        }
        if (subtitle != null) {
            setDialogSecondTitle(subtitle);
        }
        setDialogMessage(tipHtml);
        Button okButton = (Button) dialogLayout.findViewById(R.id.dialogOkButton);
        if (showOkButton) {
            okButton.setOnClickListener(this);
        } else {
            okButton.setVisibility(View.GONE);
        }
        mainDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        WindowManager.LayoutParams dialogParams = mainDialog.getWindow().getAttributes();
        screenInfo.refresh();
        mainDialog.getWindow().setAttributes(dialogParams);
        if (showCheckbox) {
            dialogLayout.findViewById(R.id.showAgainCheckBoxLayout).setVisibility(View.VISIBLE);
            showAgainCheckBox = (CheckBox) dialogLayout.findViewById(R.id.showAgainCheckBox);
        }
        mainDialog.show();
    }

    /**
     * The tip's OK stores key 160 only if the checkbox is ticked and then hides the toolbar.
     */
    public void showHideToolTip() {
        if (!prefs.getBoolean("160", false)) {
            Runnable hideAction = new Runnable() {
                @Override
                public void run() {
                    if (showAgainCheckBox.isChecked()) {
                        Editor editor = prefs.edit();
                        editor.putBoolean("160", true);
                        editor.commit();
                    }
                    hideToolbarViews();
                }
            };
            showDialog(getString(R.string.note), null, getString(R.string.toolHiddenMsg), hideAction, true, true);
        }
    }

    /**
     * Any answer closes the rating dialog. When exitAfter is true, requestExit runs again, and
     * since clickCount is already 0 the exit goes through. "Later" does not set key 170, so the
     * prompt can return after more counted clicks.
     */
    public void showRatingDialog(final boolean exitAfter) {
        prepareDialog();
        setDialogSecondTitle(getString(R.string.rating));
        setDialogMessage(getString(R.string.ratingMsg));
        LinearLayout ratingLayout = (LinearLayout) dialogLayout.findViewById(R.id.appRatingLayout);
        ratingLayout.setVisibility(View.VISIBLE);
        OnClickListener ratingClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.button_close_window:
                    case R.id.cancelRating:
                        dismissRating();
                        break;
                    case R.id.okRating:
                        openMarket();
                        break;
                }
                if (exitAfter) {
                    requestExit();
                }
            }
        };
        Button okRatingButton = (Button) dialogLayout.findViewById(R.id.okRating);
        okRatingButton.setOnClickListener(ratingClickListener);
        Button cancelRatingButton = (Button) dialogLayout.findViewById(R.id.cancelRating);
        cancelRatingButton.setOnClickListener(ratingClickListener);
        // Close and Back answer as Later does, so an exit goes on.
        final View closeButton = dialogLayout.findViewById(R.id.button_close_window);
        closeButton.setOnClickListener(ratingClickListener);
        dialogLayout.findViewById(R.id.dialogOkButton).setVisibility(View.GONE);
        mainDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        WindowManager.LayoutParams dialogParams = mainDialog.getWindow().getAttributes();
        screenInfo.refresh();
        mainDialog.getWindow().setAttributes(dialogParams);
        mainDialog.show();
        mainDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    closeButton.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The drawing is hidden first so the store app is usable. Key 170 is set so the rating is
     * never asked again, then the store listing opens in a new task.
     */
    private void openMarket() {
        if (drawingVisible) {
            hideDrawing(true);
        }
        setRatingShown(true);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://details?id=com.cyrodor.drawonscreen_free"));
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(marketIntent);
        mainDialog.dismiss();
        dialogContentView = null;
    }

    private void dismissRating() {
        mainDialog.dismiss();
        dialogContentView = null;
    }

    private boolean isAdDue() {
        // 180000 ms is three minutes between ads.
        return System.currentTimeMillis() - lastAdTime >= 180000;
    }

    /**
     * Shows the saved screenshot with Share and Open buttons, the same way as for a video.
     */
    public void showScreenshotResult(String path) {
        imagePath = path;
        postToUi(new Runnable() {
            @Override
            public void run() {
                if (mainDialog != null) {
                    if (mainDialog.isShowing()) {
                        mainDialog.dismiss();
                    }
                    mainDialog = null;
                }
                prepareDialog();
                setDialogTitle(getString(R.string.screenshotTitle));
                setDialogMessage("(" + imagePath + ")");

                LinearLayout buttonLayout = (LinearLayout) dialogLayout.findViewById(R.id.captureFinishedButtonsLayout);
                buttonLayout.setVisibility(View.VISIBLE);

                Button sharefile = (Button) dialogLayout.findViewById(R.id.buttonShareFile);
                sharefile.setOnClickListener(MainService.this);
                Button openfile = (Button) dialogLayout.findViewById(R.id.buttonOpenFile);
                openfile.setOnClickListener(MainService.this);
                View buttonOk = dialogLayout.findViewById(R.id.dialogOkButton);
                buttonOk.setVisibility(View.GONE);

                mainDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                WindowManager.LayoutParams params = mainDialog.getWindow().getAttributes();
                screenInfo.refresh();
                params.width = (int) (0.85 * screenInfo.getMinSize());
                mainDialog.getWindow().setAttributes(params);
                mainDialog.show();
                showSuccessAnimation();
            }
        });

    }

    public void showScreenshotTip() {
        if (!prefs.getBoolean("180", false)) {
            Runnable screenshotTip = new Runnable() {
                @Override
                public void run() {
                    // The checkbox decides whether the tip is skipped next time; the capture
                    // starts either way.
                    if (showAgainCheckBox.isChecked()) {
                        Editor editor = prefs.edit();
                        editor.putBoolean("180", true);
                        editor.commit();
                    }
                    screenshotRequested = true;
                    takeScreenshot();
                }
            };
            showDialog(getString(R.string.screenshot), null, getString(R.string.screenshotTips), screenshotTip, true, true);
        }
    }


    /**
     * Shows the success area and starts ProgressTask on the dialogLayout built just before.
     */
    public void showSuccessAnimation() {
        dialogLayout.findViewById(R.id.animationLayoutSuccess).setVisibility(View.VISIBLE);
        donutProgress = (DonutProgress) dialogLayout.findViewById(R.id.donut_progress);
        new ProgressTask().execute();
    }

    public void showTextTip() {
        if (!prefs.getBoolean("190", false)) {
            Runnable textTip = new Runnable() {
                @Override
                public void run() {
                    if (showAgainCheckBox.isChecked()) {
                        Editor editor = prefs.edit();
                        editor.putBoolean("190", true);
                        editor.commit();
                    }
                }
            };
            showDialog(getString(R.string.textTipsHeader), null, getString(R.string.textTips), textTip, true, true);
            // The tag is set after showDialog so a rotation can show the tip again.
            dialogLayout.setTag("470");
        }
    }

    public void setDialogSecondTitle(String title) {
        TextView smallTitleView = (TextView) dialogLayout.findViewById(R.id.dialogSecondTitle);
        smallTitleView.setText(title);
        smallTitleView.setVisibility(View.VISIBLE);
    }

    /**
     * A failed title lookup is rethrown with a message saying whether the layout or the title view
     * was missing.
     */
    public void setDialogTitle(String title) {
        try {
            ((TextView) dialogLayout.findViewById(R.id.dialogTitle)).setText(title);
        } catch (NullPointerException ex) {
            if (dialogLayout == null) {
                throw new RuntimeException("DV is null", ex);
            }
            throw new RuntimeException("DV result is null" + String.valueOf(dialogLayout.findViewById(R.id.dialogTitle)), ex);
        }
    }

    /**
     * Shows help in a generic dialog tagged "480". The close button moves from the title bar onto
     * a frame over the help view, and any exception is logged instead of thrown.
     */
    public void showHelp() {
        try {
            if (mainDialog == null || !mainDialog.isShowing()) {
                dialogLayout = (InsideScreenLinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog, null);
                dialogLayout.setTag("480");
                mainDialog = new Dialog(this, android.R.style.Theme_Holo_Light_Dialog);
                mainDialog.setCancelable(false);
                mainDialog.setCanceledOnTouchOutside(false);
                mainDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mainDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                screenInfo.refresh();
                screenWidth = screenInfo.getWidth();
                screenHeight = screenInfo.getHeight();
                Point displaySize = ScreenUtils.getDisplaySize(getApplicationContext());
                // Same two-case height cap as prepareDialog, without the 412 dp limit.
                if (screenHeight - displaySize.y > screenHeight / 2) {
                    dialogLayout.setMaxHeight((screenHeight - ScreenUtils.getStatusBarHeight(getResources())) - displaySize.y);
                } else {
                    dialogLayout.setMaxHeight(screenHeight - ScreenUtils.getStatusBarHeight(getResources()));
                }
                dialogLayout.findViewById(R.id.button_close_window).setOnClickListener(this);
                mainDialog.setContentView(dialogLayout);
                mainDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                            mainDialog.dismiss();
                            dismissHelpTutorial();
                            return true;
                        }
                        return false;
                    }
                });
            }
            if (helpView == null) {
                helpView = (FrameLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.help, null);
                helpDrawTypeView = (ImageView) helpView.findViewById(R.id.help_draw_type);
                helpActivateView = (ImageView) helpView.findViewById(R.id.help_activate_state);
                helpRotateView = (ImageView) helpView.findViewById(R.id.help_tool_rotate);
            }
            ImageButton closeButton = (ImageButton) dialogLayout.findViewById(R.id.button_close_window);
            FrameLayout titleBar = (FrameLayout) dialogLayout.findViewById(R.id.titleBar);
            // The close button is taken out of the title bar before the dialog is emptied, since
            // it can only have one parent when it is added to the help frame.
            titleBar.removeView(closeButton);
            dialogLayout.removeAllViews();

            FrameLayout tutorialLayout = new FrameLayout(this);
            dialogLayout.addView(tutorialLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            tutorialLayout.addView(helpView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            FrameLayout.LayoutParams closeButtonParams = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
            closeButtonParams.gravity = Gravity.TOP | Gravity.RIGHT;
            closeButtonParams.topMargin = DimenUtils.dpToPixelsInt(this, 3f);
            closeButtonParams.rightMargin = DimenUtils.dpToPixelsInt(this, 3f);
            tutorialLayout.addView(closeButton, closeButtonParams);

            mainDialog.show();
            refreshHelpIcons();
            // A hidden panel is shown with an INVISIBLE canvas, so the strokes stay hidden while
            // help is open.
            if (!drawPanelLayout.isShown()) {
                drawPanelLayout.setVisibility(View.VISIBLE);
                canvasView.setVisibility(View.INVISIBLE);
            }
            windowManager.updateViewLayout(drawPanelLayout, drawPanelParams);
        } catch (Exception helpException) {
            helpException.printStackTrace();
        }
    }

    /**
     * Updates the help screen's icons and shows the current toolbar edge; unknown edges show the
     * left icon.
     */
    private void refreshHelpIcons() {
        refreshHelpState();
        switch (toolbarPosition) {
            case 1:
                helpRotateView.setImageResource(R.drawable.ic_toolbar_top);
                return;
            case 2:
                helpRotateView.setImageResource(R.drawable.ic_toolbar_right);
                return;
            case 3:
                helpRotateView.setImageResource(R.drawable.ic_toolbar_bottom);
                return;
            default:
                helpRotateView.setImageResource(R.drawable.ic_toolbar_left);
                return;
        }
    }

    /**
     * Updates the draw-type icon on both the toolbar and the help screen, and the help text and
     * icon for whether drawing is on.
     */
    private void refreshHelpState() {
        int selectedLineType = getLineTypePref();
        int iconResource = -1;
        switch (selectedLineType) {
            case 0:
                iconResource = R.drawable.ic_line_normal;
                break;
            case 1:
                iconResource = R.drawable.ic_line_styled;
                break;
            case 2:
                iconResource = R.drawable.ic_line_straight;
                break;
            case 3:
                iconResource = R.drawable.ic_square;
                break;
            case 4:
                iconResource = R.drawable.ic_ellipse;
                break;
            case 5:
                iconResource = R.drawable.ic_polygon_outline_white;
                break;
            case 6:
                iconResource = R.drawable.ic_line_arrow;
                break;
        }
        if (iconResource != -1) {
            drawTypeButtonView.setImageResource(iconResource);
            if (helpDrawTypeView != null) {
                helpDrawTypeView.setImageResource(iconResource);
            }
        }
        if (drawingVisible) {
            helpActivateView.setImageResource(R.drawable.ic_show_drawing);
            ((TextView) helpView.findViewById(R.id.tutorial_draw_mode)).setText(R.string.help_draw_enabled);
            return;
        }
        helpActivateView.setImageResource(R.drawable.ic_hide_drawing);
        ((TextView) helpView.findViewById(R.id.tutorial_draw_mode)).setText(R.string.help_draw_disabled);
    }

    /**
     * Ends a capture: both flags are cleared, both windows come back, and drawing is left hidden.
     */
    public void resumeDrawing() {
        screenshotRequested = false;
        screenshotInProgress = false;
        if (foregroundNotification == null) {
            buildNotification();
        }
        drawPanelLayout.setVisibility(View.VISIBLE);
        toolbarLayout.setVisibility(View.VISIBLE);
        hideDrawing(true);
    }

    /**
     * Hides the toolbar and sends MainActivity the extra 450 request, using the same request code
     * as the notification's screenshot action. Below Lollipop only a toast is shown.
     */
    private void takeScreenshot() {
        captureType = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hideToolbarViews();
            try {
                Intent requestIntent = new Intent(this, MainActivity.class);
                requestIntent.putExtra("450", true);
                PendingIntent pendingRequest = PendingIntent.getActivity(this, 6, requestIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                pendingRequest.send(this, 6, requestIntent);
            } catch (PendingIntent.CanceledException cancelException) {
                ScreenUtils.makeToast(getApplicationContext(), getString(R.string.errorScreenshot), Toast.LENGTH_LONG).show();
            }
        } else {
            ScreenUtils.makeToast(getApplicationContext(), getString(R.string.androidApiRequired), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Undo is handled by the canvas itself.
     */
    public void undoDraw() {
        canvasView.undo();
    }
}
