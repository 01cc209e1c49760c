/*
 * Runs the screen for one connected tester. Button presses, link-state changes and numbered device
 * replies become protocol commands, which go out through the host activity's writeRequest.
 * DeviceState and TestSession events come back through update and turn into button states, pager
 * updates and dialogs. handleResponse parses each reply into the shared DeviceState, and
 * handleStateChange reacts to the event that follows, often by sending the next request or moving
 * the state to BUSY. The current TestSession gathers measurements and is saved, loaded, deleted
 * and annotated through DatabaseHelper, while report output runs on a worker thread and reports
 * back through UiHandler. handleStateChange uses pagerAdapter, the buttons and menuItem without
 * null checks, so clearResults, showPage, addPanel and prepareMenu have to run first; addPanel
 * itself fires DISCONNECTED.
 */
package com.soldarix.bluelogg.chart;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.TestScreen;
import com.soldarix.bluelogg.extended.ButtonEnabler;
import com.soldarix.bluelogg.extended.FrameLogger;
import com.soldarix.bluelogg.extended.GpsPoint;
import com.soldarix.bluelogg.extended.GpsTracker;
import com.soldarix.bluelogg.extended.MapController;
import com.soldarix.bluelogg.extended.PdfExporter;
import com.soldarix.bluelogg.extended.PictureCapture;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.meter.Command;
import com.soldarix.meter.MeterProtocol;
import com.soldarix.b.session.DeviceState;
import com.soldarix.b.session.Measurement;
import com.soldarix.b.session.TestSession;
import com.soldarix.b.session.TesterProtocol;
import com.soldarix.b.session.ValueFormatter;
import com.sourcetronic.remote.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@SuppressLint("SetTextI18n")
public class Dt70kvController extends TestScreen
        implements GpsTracker.GpsCallback, PictureCapture.StateListener, Observer {

    /**
     * Static, so every instance sees the values from the most recent constructor call. The serial
     * is stored trimmed and is the owner passed to deleteTest and to each new TestSession.
     */
    public static String DEVICE_NAME;
    public static String SERIAL_NUMBER;

    protected String tag = "DT70KV.Controller";

    private DialogHelper dialogFactory;
    private int menuId;
    private int layoutId;
    protected androidx.fragment.app.FragmentActivity activity;
    protected Main mainActivity;

    /**
     * Passed to the report writer in the constructor; its messages 0, 1 and 2 drive the progress
     * dialog, as described in UiHandler.
     */
    private UiHandler handler;
    /**
     * Time format code last chosen in the general setup time spinner, either 4 or 3, and passed to
     * showTimePicker. It starts at 0, which opens a 12-hour picker because only code 4 means
     * 24-hour. applyGeneralSetup declares a local of the same name and does not change this field.
     */
    private int timeFormat;
    /**
     * Checked position in the files list when export was pressed. Keeping it lets
     * onPermissionGranted(204) call openRecord with the same row after storage permission arrives.
     * -1 means no row.
     */
    private int selectedIndex;
    protected String unitText;
    /**
     * Range and default for the max-leakage number dialog, in the unit held by unitText, which
     * applyTestSetup also strips from the text before parsing.
     */
    protected int defaultLeakage;
    protected int maxLeakage;
    protected int minLeakage;

    private TesterProtocol protocol;
    /**
     * Holds every value parsed from the device. DISCONNECTED replaces it with a new instance, so
     * read it through this field at the moment of use; the picker listeners and spinner callbacks
     * below do so.
     */
    private DeviceState state;
    private ButtonEnabler buttonEnabler;
    private PictureCapture pictureCapture;
    private GpsTracker gpsTracker;
    /**
     * Used here only through setFile and show, from startRecording, to open the annotation file of
     * the current record.
     */
    private PdfExporter voiceAnnotation;
    private MapController mapController;
    private DatabaseHelper database;
    private ReportPdfWriter reportGenerator;
    private FrameLayout overlay;
    protected ValueFormatter formatter;
    /**
     * Display names indexed by glove class number; handleRecordChange indexes it with the record's
     * glove class, so class numbers have to stay inside the array.
     */
    private final String[] gloveClasses;

    /**
     * Built lazily and reused on later shows. progressDialog is built once by openRecord, and the
     * yes/no confirmation dialogs are created fresh on each use.
     */
    private Dialog progressDialog;
    private Dialog setupDialog;
    private Dialog resultDialog;
    private Dialog filesDialog;
    private Dialog generalSetupDialog;

    private TestPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TextView memoryText;

    private LinearLayout controlsLayout;
    private Button startButton;
    private Button stopButton;
    private ImageButton setupButton;
    private ImageButton saveButton;
    private ImageButton managerButton;
    private ImageButton gpsButton;
    private ImageButton pictureButton;
    private ImageButton recordButton;
    private ImageButton mapButton;

    /**
     * Record being prepared, tested or viewed, or null when none is open. Saving, picture, GPS,
     * annotation and map actions do nothing while it is null.
     */
    private TestSession currentRecord;
    private Menu menu;
    /**
     * Options menu entry, enabled only in idle states. prepareMenu or onOptionsSelected caches it,
     * and many state cases call setEnabled on it without a null check.
     */
    private MenuItem menuItem;

    /**
     * Evento de alteração no horário.
     */
    private TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // If the setup dialog was never built, it is built hidden so its time view exists. The
            // picked time is stored in state either way.
            if (generalSetupDialog == null) {
                showGeneralSetup(false);
            }

            if (generalSetupDialog != null) {
                TextView hhmm = generalSetupDialog.findViewById(R.id.txw_device_time);
                // Keeps the day of the device date and replaces only hour and minute, with seconds
                // zeroed. Picking 14:05 on a stored 09:30:47 gives 14:05:00 on the same day.
                Calendar gc = Calendar.getInstance();
                gc.setTime(state.getDate());
                gc.set(Calendar.HOUR_OF_DAY, hourOfDay);
                gc.set(Calendar.MINUTE, minute);
                gc.set(Calendar.SECOND, 0);

                state.setDate(gc.getTime());

                // Shown with the format code held in state, not the code currently picked in the
                // spinner.
                hhmm.setText(formatter.formatClock(state.getTimeFormat(), state.getDate()));
            }
        }
    };

    /**
     * Evento na mudança de data.
     */
    private DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Same as the time listener: the dialog is built hidden when needed so the date view
            // can be updated.
            if (generalSetupDialog == null) {
                showGeneralSetup(false);
            }

            if (generalSetupDialog != null) {
                TextView date = generalSetupDialog.findViewById(R.id.txw_device_date);

                // The hour and minute are taken from the device date held in the state, so the
                // time text format shown in the dialog does not matter.
                Calendar current = Calendar.getInstance();
                current.setTime(state.getDate());
                int hour = current.get(Calendar.HOUR_OF_DAY);
                int min = current.get(Calendar.MINUTE);

                Calendar gc = Calendar.getInstance();
                // monthOfYear is zero-based, like Calendar.MONTH, so it passes straight through.
                // Hour and minute come from the lines above, so picking a date keeps the stored
                // time of day.
                gc.set(year, monthOfYear, dayOfMonth, hour, min);
                state.setDate(gc.getTime());

                date.setText(formatter.formatDateByPattern(state.getDateFormat(), state.getDate()));
            }
        }
    };

    /**
     * Construtor para o controle.
     * @param act - activity hospedeira
     * @param enabler - controle dos botões da barra
     * @param name - nome do dispositivo
     * @param serial - número de série do dispositivo
     */
    @SuppressLint("CommitPrefEdits")
    public Dt70kvController(androidx.fragment.app.FragmentActivity act, ButtonEnabler enabler, String name, String serial) {
        // Leakage range and default come from TesterProtocol constants. selectedIndex -1 means no
        // file chosen for export, and timeFormat 0 is the 12-hour picker default until the spinner
        // sets a code.
        unitText = TesterProtocol.MICROAMP_UNIT;
        defaultLeakage = TesterProtocol.DEFAULT_LEAKAGE;
        maxLeakage = TesterProtocol.HIGH_CURRENT_LIMIT;
        minLeakage = TesterProtocol.MIN_LEAKAGE;
        selectedIndex = -1;
        timeFormat = 0;
        layoutId = R.layout.dt70kv_control_buttons;

        // Each controller owns its protocol helper and its DeviceState. The state is observed
        // further down so every event it fires reaches update.
        protocol = new TesterProtocol();
        state = new DeviceState();

        dialogFactory = new DialogHelper(act);
        activity = act;
        mainActivity = (Main) activity;
        DEVICE_NAME = name;
        // The trimmed serial is what records and deletes use. The database file name below is
        // built from the serial argument as given.
        SERIAL_NUMBER = serial.trim();

        handler = new UiHandler(this);
        buttonEnabler = enabler;

        // The capture helper is attached with this controller as StateListener, so its state codes
        // arrive in onStateChanged and switch the picture button.
        pictureCapture = PictureCapture.create();
        pictureCapture.attach(act, this);

        gpsTracker = new GpsTracker(this, act);
        voiceAnnotation = new PdfExporter(act);
        mapController = new MapController(act);
        state.addObserver(this);

        // With name N and serial S the database file is N_S_REGISTERS.db. The report writer gets
        // the session and temp directories from it and posts its progress to handler.
        String dbName = name + "_" + serial + "_REGISTERS.db";
        database = new DatabaseHelper(activity, DEVICE_NAME, SERIAL_NUMBER, dbName);
        reportGenerator = new ReportPdfWriter(activity, database.getSessionDir(), database.getTempDir(), handler);
        // The overlay stays up from construction until showPage or saveGloveSerial calls
        // clearLayout on it.
        overlay = AppUtils.showOverlay(activity, R.id.overlay);
        gloveClasses = activity.getResources().getStringArray(R.array.glove_class);
        formatter = new ValueFormatter();
        FrameLogger.logLevel = 0;
    }

    //======================================================
    // Ouvintes para gerenciar eventos
    //======================================================

    private void onPictureClick(View view) {
        // Each permission code requested in these handlers (200 audio, 201 camera, 202 location,
        // 205 map storage) comes back through onPermissionGranted, which then runs the same
        // action.
        if (Main.cameraPermission) {
            takePicture();
        } else {
            mainActivity.requestPermissions(201);
        }
    }

    private void onManagerClick(View view) {
        showFilesDialog();
    }

    private void onSaveRecordClick(View view) {
        // Without a current record nothing happens. A record with no glove serial first opens the
        // serial dialog, and saveGloveSerial then sets the serial and saves.
        if (currentRecord != null) {
            if (currentRecord.getGloveSerial().length() > 0) {
                database.saveTest(currentRecord);
                currentRecord.announceFileSavedOrOpened();
            } else {
                showSerialDialog(false);
            }
        }
    }

    private void onSetupClick(View view) {
        // Start, stop and setup only call into DeviceState. The dialogs and commands for these
        // buttons are in the BUTTON_START, BUTTON_STOP and BUTTON_SETUP cases of
        // handleStateChange.
        state.pressSetup();
    }

    private void onStopClick(View view) {
        state.pressStop();
    }

    private void onStartClick(View view) {
        state.pressStart();
    }

    private void onGpsClick(View view) {
        if (Main.locationPermission) {
            requestLocation();
        } else {
            mainActivity.requestPermissions(202);
        }
    }

    private void onMapClick(View view) {
        if (Main.storagePermission) {
            showMap();
        } else {
            mainActivity.requestPermissions(205);
        }
    }

    private void onRecordClick(View view) {
        if (Main.audioPermission) {
            startRecording();
        } else {
            mainActivity.requestPermissions(200);
        }
    }

    //======================================================
    // Criação de diálogos
    //======================================================

    /**
     * Mostra o campo para a serial da luva.
     */
    private void showSerialDialog(boolean momentaneo) {
        // momentaneo is true when called from the files dialog New button, which creates a fresh
        // record. It is false from the save button, which names the current record.
        Dialog dialog = dialogFactory.createMessageDialog(R.layout.dialog_input_white, R.drawable.ic_new, R.string.serial);

        TextView message = dialog.findViewById(R.id.ui_txw_message);
        message.setText(R.string.glove_serial);

        final EditText edit = dialog.findViewById(R.id.ui_edt_field);
        // Focus drives the soft keyboard: gaining focus shows it and losing focus hides it.
        // requestFocus right after the listener is set opens the keyboard on show.
        edit.setOnFocusChangeListener((view, b) -> toggleKeyboard(edit, view, b));
        edit.requestFocus();

        // Cancel and close share one listener, which clears focus before dismissing so the
        // keyboard is hidden with the dialog.
        View.OnClickListener click = view -> clearFocusAndDismiss(edit, dialog, view);

        Button btn_no = dialog.findViewById(R.id.ui_btn_no);
        btn_no.setText(activity.getString(R.string.cancel).toUpperCase());
        btn_no.setOnClickListener(click);

        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(click);

        Button btn_yes = dialog.findViewById(R.id.ui_btn_yes);
        btn_yes.setText(activity.getString(R.string.save).toUpperCase());
        btn_yes.findViewById(R.id.ui_btn_yes).setOnClickListener(view -> saveGloveSerial(edit, momentaneo, dialog, view));

        dialog.show();
    }

    /**
     * Salva a serial informada, criando um novo registro ou atualizando o atual.
     */
    private void saveGloveSerial(EditText edit, boolean momentaneo, Dialog dialog, View view) {
        // The typed text is used as is, with no trimming; an empty entry is stored as an empty
        // glove serial.
        String serial = edit.getText().toString();

        // While the device serial is empty nothing is saved and the dialog stays open.
        if (SERIAL_NUMBER.length() > 0) {
            if (momentaneo) {
                // The new record is marked ready and stored as a file entry, and becomes
                // currentRecord. The overlay is cleared and the files dialog rebuilt, so the new
                // record shows as the filled-circle current entry.
                currentRecord = new TestSession(this, DEVICE_NAME, SERIAL_NUMBER);
                currentRecord.setGloveSerial(serial);
                currentRecord.setReady(true);
                database.saveFileEntry(currentRecord);
                edit.clearFocus();
                dialog.dismiss();
                dialogFactory.clearLayout(overlay);
                showFilesDialog();
            } else {
                // This path assumes a current record, which onSaveRecordClick has checked. The
                // serial is set before saveTest so the stored test carries it, then the save is
                // announced so the screen updates.
                currentRecord.setGloveSerial(serial);
                database.saveTest(currentRecord);
                currentRecord.announceFileSavedOrOpened();
                edit.clearFocus();
                dialog.dismiss();
            }
        }
    }

    /**
     * Mostra o diálogo de configurações de data e hora
     */
    private void showGeneralSetup(boolean mostrar) {
        // The dialog and its listeners are built only once. Later calls refresh spinners and texts
        // only when mostrar is true; calling with false just makes sure the views, memoryText
        // included, exist.
        if (generalSetupDialog == null) {
            generalSetupDialog = new Dialog(activity);
            generalSetupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            generalSetupDialog.setCanceledOnTouchOutside(false);
            generalSetupDialog.setContentView(R.layout.dialog_general_setup);
            if (generalSetupDialog.getWindow() != null) {
                generalSetupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }

            memoryText = generalSetupDialog.findViewById(R.id.txw_device_memory);
            // Four spinners are filled from resource arrays: auto-connect, date format, time
            // format and language. The date and time buttons below open the pickers whose
            // listeners write back into state.
            Spinner automatic = dialogFactory.createSpinner(R.id.spn_auto_conn, R.array.enable_disable, generalSetupDialog);

            Spinner date_format = dialogFactory.createSpinner(R.id.spn_date_format, R.array.date_format, generalSetupDialog);
            Spinner time_format = dialogFactory.createSpinner(R.id.spn_time_format, R.array.time_format, generalSetupDialog);
            Spinner language = dialogFactory.createSpinner(R.id.spn_lang, R.array.language_options, generalSetupDialog);

            TextView date = generalSetupDialog.findViewById(R.id.txw_device_date);
            TextView hhmm = generalSetupDialog.findViewById(R.id.txw_device_time);

            generalSetupDialog.findViewById(R.id.lyt_gauge).setVisibility(View.GONE);

            // Botão para zerar a memória do monitor
            generalSetupDialog.findViewById(R.id.btn_memory).setOnClickListener(this::onEraseMemoryClick);

            date_format.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Spinner positions map to date format codes in reverse: position 0 shows code
                    // 2, position 1 code 1, any other code 0. applyGeneralSetup and the mostrar
                    // block below use the same mapping.
                    switch (pos) {
                        case 0:
                            date.setText(formatter.formatDateByPattern(2, state.getDate()));
                            break;

                        case 1:
                            date.setText(formatter.formatDateByPattern(1, state.getDate()));
                            break;

                        default:
                            date.setText(formatter.formatDateByPattern(0, state.getDate()));
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            time_format.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Position 0 is code 4, the 24-hour format, and any other position is code 3.
                    // The code is also kept in timeFormat so the time picker opens in the same
                    // mode.
                    if (pos == 0) {
                        hhmm.setText(formatter.formatClock(4, state.getDate()));
                        timeFormat = 4;
                    } else {
                        hhmm.setText(formatter.formatClock(3, state.getDate()));
                        timeFormat = 3;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            generalSetupDialog.findViewById(R.id.btn_date).setOnClickListener(this::onDateClick);
            generalSetupDialog.findViewById(R.id.btn_time).setOnClickListener(this::onTimeClick);
            // Save reads all four spinners at click time; the values go to state and the device
            // only in applyGeneralSetup.
            generalSetupDialog.findViewById(R.id.btn_save).setOnClickListener(view -> applyGeneralSetup(automatic, date_format, time_format, language, view));

            // Cancel and close share one handler, which also re-enables the options menu entry.
            View.OnClickListener click = this::onGeneralSetupCancel;
            generalSetupDialog.findViewById(R.id.btn_cancel).setOnClickListener(click);
            generalSetupDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(click);
        }

        if (mostrar) {
            Spinner auto_conn = generalSetupDialog.findViewById(R.id.spn_auto_conn);
            // Auto-connect enabled is position 0 and disabled is position 1, the same order
            // applyGeneralSetup reads back.
            if (state.isEnabled()) {
                auto_conn.setSelection(0);
            } else {
                auto_conn.setSelection(1);
            }

            Spinner date_format = generalSetupDialog.findViewById(R.id.spn_date_format);
            // Inverse of the listener mapping: code 1 selects position 1, code 2 position 0, any
            // other code position 2. A stored code 0 therefore shows position 2.
            switch (state.getDateFormat()) {
                case 1:
                    date_format.setSelection(1);
                    break;

                case 2:
                    date_format.setSelection(0);
                    break;

                default:
                    date_format.setSelection(2);
                    break;
            }

            Spinner time_format = generalSetupDialog.findViewById(R.id.spn_time_format);

            // Any code other than 4 selects position 1, the 12-hour entry, so an unset code 0
            // shows as 12-hour.
            if (state.getTimeFormat() != 4) {
                time_format.setSelection(1);
            } else {
                time_format.setSelection(0);
            }

            Spinner lang = generalSetupDialog.findViewById(R.id.spn_lang);
            // Language codes 0 and 1 select the positions with the same number; any other code
            // selects position 2.
            switch (state.getLanguage()) {
                case 0:
                    lang.setSelection(0);
                    break;

                case 1:
                    lang.setSelection(1);
                    break;

                default:
                    lang.setSelection(2);
                    break;
            }

            TextView date = generalSetupDialog.findViewById(R.id.txw_device_date);
            TextView hhmm = generalSetupDialog.findViewById(R.id.txw_device_time);
            // The texts are set from state here as well, so they match the stored formats even
            // before any spinner callback runs.
            date.setText(formatter.formatDateByPattern(state.getDateFormat(), state.getDate()));
            hhmm.setText(formatter.formatClock(state.getTimeFormat(), state.getDate()));
            generalSetupDialog.show();
        }
    }

    private void showResultDialog(boolean timeout) {
        String observation;
        String ok;

        // Flags 6 and 7 decide the result text: both set gives pass, only 6 gives aborted, neither
        // gives dashes, and only 7 gives fail.
        if (state.isFlagSet(6) && state.isFlagSet(7)) {
            observation = activity.getString(R.string.result).toUpperCase() + " : " + activity.getString(R.string.pass);
        } else if (state.isFlagSet(6) || !state.isFlagSet(7)) {
            if (state.isFlagSet(6)) {
                observation = activity.getString(R.string.result).toUpperCase() + " : " + activity.getString(R.string.aborted);
            } else {
                observation = activity.getString(R.string.result).toUpperCase() + " :  - - - ";
            }
        } else {
            observation = activity.getString(R.string.result).toUpperCase() + " : " + activity.getString(R.string.fail);
        }

        // Acrescenta o motivo quando houve faísca ou sobrecorrente
        if (state.isFlagSet(4)) {
            observation += "\r\n" + activity.getString(R.string.reason).toUpperCase() + " : " + activity.getString(R.string.spark_detection).toUpperCase();
        } else if (state.isFlagSet(5)) {
            observation += "\r\n" + activity.getString(R.string.reason).toUpperCase() + " : " + activity.getString(R.string.overcurrent).toUpperCase();
        }

        // Built once and not cancelable, so only the yes button closes it. The close icon and the
        // warning image are hidden at build time.
        if (resultDialog == null) {
            resultDialog = new Dialog(activity);
            resultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            resultDialog.setCanceledOnTouchOutside(false);
            resultDialog.setCancelable(false);
            resultDialog.setContentView(R.layout.dialog_message_white);

            if (resultDialog.getWindow() != null) {
                resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }

            TextView dlgTitle = resultDialog.findViewById(R.id.dlg_title);
            dlgTitle.setText(R.string.md_test_finished);

            ImageView dlgIcon = resultDialog.findViewById(R.id.dlg_icon);
            dlgIcon.setImageResource(R.drawable.ic_warning);

            // Esconde a imagem de aviso.
            resultDialog.findViewById(R.id.ui_iv_warning).setVisibility(View.GONE);
            resultDialog.findViewById(R.id.btn_yes).setOnClickListener(this::dismissResultDialog);
            resultDialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
        }

        // timeout is true from TEST_CANCELLED: the text is replaced with aborted whatever the
        // flags say, and yes is enabled at once. Otherwise yes stays disabled with a wait note
        // until handleResponse case 17 reads a potential of 100 V or less.
        if (timeout) {
            observation = activity.getString(R.string.result).toUpperCase() + " : " + activity.getString(R.string.aborted);
            ((TextView) resultDialog.findViewById(R.id.observation)).setText("");
            resultDialog.findViewById(R.id.btn_yes).setEnabled(true);
        } else {
            ok = activity.getString(R.string.wait);
            ((TextView) resultDialog.findViewById(R.id.observation)).setText(ok);
            resultDialog.findViewById(R.id.btn_yes).setEnabled(false);
        }

        ((TextView) resultDialog.findViewById(R.id.message)).setText(observation);
        resultDialog.show();
    }

    private void showProgressDialog() {
        // Built once by openRecord and shown while the PDF is written. Its status line is changed
        // through setStatusText, called from UiHandler message 0.
        progressDialog = new Dialog(activity);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setContentView(R.layout.progress_bar);

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        TextView dlgTitle = progressDialog.findViewById(R.id.dlg_title);
        dlgTitle.setText(R.string.please_wait);

        TextView message = progressDialog.findViewById(R.id.message);
        message.setText(R.string.saving_data_in_pdf);

        progressDialog.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
        progressDialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
    }

    /**
     * Diálogo para visualização dos arquivos.
     */
    private void showFilesDialog() {
        // Built once. Its listeners capture this dialog's list view and buttons, and each later
        // show reuses them.
        if (filesDialog == null) {
            filesDialog = new Dialog(activity, R.style.MyThemeCompat);
            filesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            filesDialog.setCanceledOnTouchOutside(false);
            filesDialog.setContentView(R.layout.dt70kv_files_manager);

            if (filesDialog.getWindow() != null) {
                filesDialog.getWindow().getAttributes().width = LinearLayout.LayoutParams.MATCH_PARENT;
                filesDialog.getWindow().getAttributes().height = LinearLayout.LayoutParams.MATCH_PARENT;
            }

            ListView fileList = filesDialog.findViewById(R.id.list_savedfiles);
            Button delete = filesDialog.findViewById(R.id.bt_delete);
            Button open = filesDialog.findViewById(R.id.bt_open);
            Button close = filesDialog.findViewById(R.id.bt_close);
            Button export = filesDialog.findViewById(R.id.bt_export);

            filesDialog.findViewById(R.id.bt_new).setOnClickListener(this::onSerialClick);
            delete.setOnClickListener(view -> confirmDeleteAll(fileList, view));
            open.setOnClickListener(view -> loadSelectedRecord(fileList, Dt70kvController.this, view));
            close.setOnClickListener(view -> closeFileSelection(fileList, close, open, delete, view));
            export.setOnClickListener(view -> openSelectedRecord(fileList, view));

            filesDialog.findViewById(R.id.bt_cancel).setOnClickListener(this::dismissFileManager);
            filesDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(this::closeFilesDialog);
        }

        Button delete = filesDialog.findViewById(R.id.bt_delete);
        Button open = filesDialog.findViewById(R.id.bt_open);
        Button renameBtn = filesDialog.findViewById(R.id.bt_rename);
        Button close = filesDialog.findViewById(R.id.bt_close);
        Button export = filesDialog.findViewById(R.id.bt_export);

        // Every show starts with all file actions disabled and the rename button hidden; the loop
        // below enables them when the open record is in the list.
        delete.setEnabled(false);
        open.setEnabled(false);
        close.setEnabled(false);
        export.setEnabled(false);
        renameBtn.setVisibility(View.GONE);

        ListView fileList = filesDialog.findViewById(R.id.list_savedfiles);
        // Delete, open and export fetch this list again with the same formats and index it by
        // checked position. Their result is correct only while that list comes back in the order
        // shown here.
        List<FileRecord> fileNames = database.getFileList(state.getDateFormat(), state.getTimeFormat());
        // A new adapter on every show drops the entries of the previous show before the current
        // list is added.
        SavedFilesAdapter fileAdapter = new SavedFilesAdapter(activity);

        fileList.setAdapter(fileAdapter);
        fileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Usar -1 faz com que nada fique selecionado
        int selection = -1;
        // Checking position -1 clears any previous check, so no row starts selected.
        fileList.setItemChecked(selection, true);
        fileList.setSelection(selection);

        if (fileNames != null && fileNames.size() > 0) {
            // Realiza a adição dos itens no dialogo, caso a lista não esteja vazia
            for (int index = 0; index < fileNames.size(); index++) {
                // The row whose fileId equals the current record's getTimestamp2 gets the filled
                // circle and is checked. With rows A, B, C and B open, selection becomes 1;
                // delete, close and export then enable while open stays off, since B is already
                // loaded.
                if (currentRecord != null && currentRecord.getTimestamp2() == fileNames.get(index).fileId) {
                    // CHAR 0x25C9 --> ON
                    open.setEnabled(false);
                    fileAdapter.addEntry("\u25C9  " + fileNames.get(index).gloveSerial, fileNames.get(index).testNumber, fileNames.get(index).formattedDate);
                    selection = index;
                    fileList.setItemChecked(selection, true);
                } else {
                    // CHAR 0x25EF --> OFF
                    fileAdapter.addEntry("\u25EF  " + fileNames.get(index).gloveSerial, fileNames.get(index).testNumber, fileNames.get(index).formattedDate);
                }
            }

            // Notifica o recebimento de dados.
            fileAdapter.notifyDataSetChanged();

            if (selection < 0) {
                delete.setEnabled(false);
                open.setEnabled(false);
                close.setEnabled(false);
                export.setEnabled(false);
            } else {
                delete.setEnabled(true);
                open.setEnabled(false);
                close.setEnabled(true);
                export.setEnabled(true);
            }

            // Row clicks re-evaluate the buttons against fileNames, the list fetched for this
            // show.
            fileList.setOnItemClickListener((parent, view, position, id) -> updateFileButtons(delete, export, open, close, fileNames, parent, view, position, id));
        } else {
            // A null or empty list removes the adapter, and the buttons stay disabled from above.
            fileList.setAdapter(null);
        }

        filesDialog.show();
    }

    private void showTimePicker(int format) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(state.getDate());
        int hour = gc.get(Calendar.HOUR_OF_DAY);
        int minutes = gc.get(Calendar.MINUTE);
        // Only code 4 opens a 24-hour picker; 3, 0 or any other code opens a 12-hour one.
        boolean is24h = (format == 4);

        TimePickerDialog timePicker = new TimePickerDialog(activity, time, hour, minutes, is24h);
        timePicker.show();
    }

    private void showDatePicker() {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(state.getDate());
        int year = gc.get(Calendar.YEAR);
        int month = gc.get(Calendar.MONTH);
        int day = gc.get(Calendar.DAY_OF_MONTH);

        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so no adjustment is made.
        DatePickerDialog datePicker = new DatePickerDialog(activity, date, year, month, day);
        datePicker.show();
    }

    //=================================
    // Switches para o setup do teste
    //=================================

    /**
     * Mostra o diálogo de setup para a corrente máxima.
     * @param amp - textView com o valor da corrente máxima.
     * @param parent - botão acionado.
     */
    private void showMaxLeakageDialog(TextView amp, View parent) {
        // The range is minLeakage to maxLeakage with defaultLeakage preset. The dialog works on
        // the amp text view, which applyTestSetup reads back when saving.
        dialogFactory.showNumberDialog(amp, R.string.max_leakage, unitText, minLeakage, maxLeakage, defaultLeakage);
    }

    /**
     * Mostra o diálogo para ajuste do timer.
     * @param standard - norma do teste.
     * @param timer - texto com o valor do timer.
     * @param parent - botão acionado.
     */
    private void showTimerPicker(Spinner standard, TextView timer, View parent) {
        // Standard position 0 uses getDefaultMode as the preset and any other position
        // getDefaultChannel. Both are limited to the min and max test time from state.
        if (standard.getSelectedItemPosition() == 0) {
            dialogFactory.showTimerDialog(timer, state.getMinTestTime(), state.getMaxTestTime(), state.getDefaultMode());
        } else {
            dialogFactory.showTimerDialog(timer, state.getMinTestTime(), state.getMaxTestTime(), state.getDefaultChannel());
        }
    }

    //=================================
    // Diálogos avisos
    //=================================

    /**
     * Mostra a mensagem de que já existem dados para a luva.
     */
    private void showGloveWarning() {
        // Cria diálogo de notificação
        Dialog dialog = dialogFactory.createMessageDialog(R.layout.dialog_yes_no_white, R.drawable.ic_warning, R.string.warning);

        TextView message = dialog.findViewById(R.id.message);
        // Shown from BUTTON_START when the current record has a glove serial and is not ready. Yes
        // deletes the stored test and starts over in restartRecord; no or close leave the record
        // as it was.
        String warning = activity.getString(R.string.glove_data_already, currentRecord.getGloveSerial());
        message.setText(warning);

        // Cancela a ação.
        dialog.findViewById(R.id.btn_no).setOnClickListener(view -> cancelAndDismissDialog(dialog, view));
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> dismissConfirmDialog(dialog, view));

        // Realiza a ação
        Button yes = dialog.findViewById(R.id.btn_yes);
        yes.setOnClickListener(view -> restartRecord(dialog, view));

        // Mostra o diálogo
        dialog.show();
    }

    /**
     * Diálogo para avisar o usuário que o hipot necessita estar aterrado.
     */
    private void showStartWarning() {
        // Cria diálogo de notificação
        Dialog dialog = dialogFactory.createMessageDialog(R.layout.dialog_yes_no_white, R.drawable.ic_warning, R.string.md_warning_test_start);

        // Yes resets the state and requests the start; no and close only dismiss, so nothing is
        // sent to the device.
        String resultText = activity.getResources().getString(R.string.hipot_is_grounded).toUpperCase();
        TextView message = dialog.findViewById(R.id.message);
        message.setText(resultText);

        // Cancela a ação.
        dialog.findViewById(R.id.btn_no).setOnClickListener(view -> cancelStartWarningDialog(dialog, view));

        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> closeStartWarningDialog(dialog, view));

        // Realiza a ação
        Button yes = dialog.findViewById(R.id.btn_yes);
        yes.setOnClickListener(view -> resetAndDismiss(dialog, view));

        // Mostra o dialogo
        dialog.show();
    }

    //=================================
    // Funções utilitárias
    //=================================

    /**
     * Fecha o diálogo.
     */
    private static void dismissConfirmDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Fecha o diálogo de configuração do registrador.
     */
    private void closeFilesDialog(View view) {
        filesDialog.dismiss();
    }

    /**
     * Fecha o diálogo de configuração do registrador.
     */
    private void dismissFileManager(View view) {
        filesDialog.dismiss();
    }

    /**
     * Fecha o diálogo de notificação de resultado.
     */
    private void dismissResultDialog(View view) {
        resultDialog.dismiss();
    }

    /**
     * Reinicia o registro de dados.
     */
    private void restartRecord(Dialog dialog, View view) {
        // Id and serial are read before currentRecord is replaced: deleteTest needs the old id,
        // and the new ready session keeps the serial. It is stored as a file entry before the
        // grounding warning is shown.
        long id = currentRecord.getTimestamp2();
        String serial = currentRecord.getGloveSerial();
        database.deleteTest(SERIAL_NUMBER, id);
        currentRecord = new TestSession(this, DEVICE_NAME, SERIAL_NUMBER);
        currentRecord.setGloveSerial(serial);
        currentRecord.setReady(true);
        database.saveFileEntry(currentRecord);

        // Após apagar já pode iniciar o teste.
        showStartWarning();

        dialog.dismiss();
    }

    /**
     * Cancela o diálogo.
     */
    private static void cancelStartWarningDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Fecha o diálogo.
     */
    private static void closeStartWarningDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Cancela o diálogo.
     */
    private static void cancelEraseMemoryDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Fecha o diálogo.
     */
    private static void closeEraseMemoryDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Libera a execução do teste.
     */
    private void resetAndDismiss(Dialog dialog, View view) {
        // The state is reset before requestStart; the REQUEST_START case in handleStateChange is
        // where the start command is sent.
        state.reset();
        state.requestStart();
        dialog.dismiss();
    }

    /**
     * Fecha o diálogo.
     */
    private static void clearFocusAndDismiss(EditText edit, Dialog dialog, View view) {
        edit.clearFocus();
        dialog.dismiss();
    }

    /**
     * Mostra ou esconde o teclado de edição.
     * @param view - view que mudou de foco.
     */
    private void toggleKeyboard(EditText edit, View view, boolean value) {
        // In an EditText, gaining focus forces the soft keyboard open; any other change hides it
        // using the edit field's window token. Exceptions are caught and ignored, so keyboard
        // failures never reach the dialog.
        try {
            InputMethodManager imm = ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
            if (imm != null) {
                if (view instanceof EditText && value) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else {
                    imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deleta o arquivo do registrador.
     */
    private void deleteSelectedRecord(ListView fileList, Dialog dialog, View view) {
        int selectItem = fileList.getCheckedItemPosition();
        // With nothing checked (-1) nothing is deleted, but both dialogs still close and the files
        // dialog is rebuilt.
        if (selectItem > -1) {
            // Busca a lista de registros
            List<FileRecord> entries = database.getFileList(state.getDateFormat(), state.getTimeFormat());

            if (entries != null) {
                // The checked position indexes a freshly fetched list, which depends on the order
                // rule noted in showFilesDialog.
                database.deleteTest(SERIAL_NUMBER, entries.get(selectItem).fileId);

                // If the deleted file is the open record, the record is reset and dropped so
                // nothing keeps pointing at a deleted test.
                if (currentRecord != null && (currentRecord.getTimestamp2() == entries.get(selectItem).fileId)) {
                    currentRecord.reset();
                    currentRecord = null;
                }
            }
        }

        // Fecha os diálogos e mostra novamente
        dialog.dismiss();
        filesDialog.dismiss();
        showFilesDialog();
    }

    /**
     * Abre o arquivo visualizado.
     */
    private void openSelectedRecord(ListView fileList, View view) {
        // Realiza a atualização do índice
        selectedIndex = fileList.getCheckedItemPosition();

        if (Main.storagePermission) {
            openRecord(selectedIndex);
        } else {
            ((Main) activity).requestPermissions(204);
        }
    }

    /**
     * Fecha o arquivo sob análise.
     */
    private void closeFileSelection(ListView fileList, Button close, Button open, Button delete, View view) {
        // The close button is enabled only for the row matching a non-null current record, which
        // is what keeps currentRecord set here. Afterwards no file is open and the dialog is
        // rebuilt with empty circles.
        fileList.clearChoices();
        currentRecord.reset();
        currentRecord = null;
        close.setEnabled(false);
        open.setEnabled(false);
        delete.setEnabled(false);
        filesDialog.dismiss();
        showFilesDialog();
    }

    /**
     * Carrega o registro selecionado.
     */
    private void loadSelectedRecord(ListView fileList, Observer observer, View view) {
        // currentRecord is set to null first, so a missing list or a failed load leaves no record
        // open. The observer passed in is this controller, so the loaded session's events reach
        // update.
        int selectItem = fileList.getCheckedItemPosition();

        if (selectItem > -1) {
            currentRecord = null;

            List<FileRecord> entries = database.getFileList(state.getDateFormat(), state.getTimeFormat());

            if (entries != null) {
                currentRecord = database.loadTest(observer, entries.get(selectItem).fileId,
                        entries.get(selectItem).gloveSerial);

                if (currentRecord != null) {
                    currentRecord.announceFileSavedOrOpened();
                }
            }
        }

        filesDialog.dismiss();
    }

    /**
     * Habilita ou desabilita os botões para ações com o arquivo.
     */
    private void updateFileButtons(Button delete, Button export, Button open, Button close,
                                   List<FileRecord> fileNames, AdapterView<?> parent, View view, int position, long id) {
        // Any click enables delete, export and open. Only the row of the open record then swaps
        // open off and close on, since that record is already loaded.
        delete.setEnabled(true);
        export.setEnabled(true);
        open.setEnabled(true);
        close.setEnabled(false);

        if (fileNames.size() > 0 && currentRecord != null && currentRecord.getTimestamp2() == fileNames.get(position).fileId) {
            open.setEnabled(false);
            close.setEnabled(true);
        }
    }

    /**
     * Pede confirmação para apagar o arquivo selecionado.
     */
    private void confirmDeleteAll(ListView fileList, View view) {
        // Cria o diálogo e o mostra
        Dialog dialog = dialogFactory.createMessageDialog(R.layout.dialog_yes_no_white, R.drawable.ic_warning, R.string.erase_memory);

        TextView message = dialog.findViewById(R.id.message);
        message.setText(R.string.file_delete_all_confirm);

        // Cancela a ação.
        dialog.findViewById(R.id.btn_no).setOnClickListener(view1 -> dismissDialogOnClick(dialog, view1));
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view1 -> dismissDialog(dialog, view1));
        // Yes deletes only the checked record through deleteSelectedRecord, then rebuilds the
        // files dialog.
        dialog.findViewById(R.id.btn_yes).setOnClickListener(view1 -> deleteSelectedRecord(fileList, dialog, view1));

        dialog.show();
    }

    /**
     * Fecha o diálogo.
     */
    private static void dismissDialogOnClick(Dialog dialog, View view)  {
        dialog.dismiss();
    }

    /**
     * Fecha o diálogo.
     */
    private static void dismissDialog(Dialog dialog,  View view) {
        dialog.dismiss();
    }

    /**
     * Apaga a memória do equipamento.
     */
    private void eraseMemoryAndDismiss(Dialog dialog, View view) {
        // Sends the command built by buildStatusRequest and shows a wait note in memoryText until
        // a FREE_MEMORY event writes the percentage. The setup dialog is built hidden first when
        // memoryText does not exist yet.
        sendCommand(protocol.commands.buildStatusRequest());

        if (memoryText == null) {
            showGeneralSetup(false);
        }

        memoryText.setText(activity.getString(R.string.wait));

        dialog.dismiss();
    }

    /**
     * Fecha o diálogo.
     */
    private static void cancelAndDismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Fecha o diálogo de setup do teste.
     */
    private void onCancelFilesClick(View view) {
        setupDialog.dismiss();
    }

    /**
     * Fecha o diálogo de setup do teste.
     */
    private void onCancelSetupClick(View view) {
        setupDialog.dismiss();
    }

    /**
     * Fecha o diálogo de configuração do registrador.
     */
    private void onGeneralSetupCancel(View view) {
        // The menu entry is re-enabled on cancel; applyGeneralSetup instead moves the state to
        // BUSY, which disables it.
        menuItem.setEnabled(true);
        generalSetupDialog.dismiss();
    }

    /**
     * Pede confirmação para apagar a memória.
     */
    private void onEraseMemoryClick(View view) {
        // Cria o diálogo e o mostra
        Dialog dialog = dialogFactory.createMessageDialog(R.layout.dialog_yes_no_white, R.drawable.ic_warning, R.string.erase_memory);

        TextView message = dialog.findViewById(R.id.message);
        message.setText(R.string.erase_memory_confirm);

        // Cancela a ação.
        dialog.findViewById(R.id.btn_no).setOnClickListener(view1 -> cancelEraseMemoryDialog(dialog, view1));
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view1 -> closeEraseMemoryDialog(dialog, view1));

        // Realiza a ação
        dialog.findViewById(R.id.btn_yes).setOnClickListener(view1 -> eraseMemoryAndDismiss(dialog, view1));

        // Mostra o diálogo
        dialog.show();
    }

    /**
     * Data.
     */
    private void onDateClick(View view) {
        showDatePicker();
    }

    /**
     * Hora.
     */
    private void onTimeClick(View view) {
        // Uses the code picked in the time spinner, not the one stored in state.
        showTimePicker(timeFormat);
    }

    /**
     * Cria um novo registro a partir da serial.
     */
    private void onSerialClick(View view) {
        showSerialDialog(true);
    }

    /**
     * Ajusta o status do diálogo de progresso.
     */
    private void setStatusText(String text) {
        // progressDialog must exist here; UiHandler message 0 arrives only from the report writer,
        // which runs after openRecord has built the dialog.
        TextView message = progressDialog.findViewById(R.id.status);
        message.setText(text);
    }

    //======================================================
    // Métodos genéricos para gerenciar o layout
    //======================================================

    /**
     * Mostra na tela de status na parte superior do monitor.
     * @param msg - texto a ser exibido.
     * @param image - imagem a ser exibida.
     * @param autoDismiss - verdadeiro se necessário ocultar imagem
     * de status automaticamente
     */
    private void showStatusMessage(int msg, int image, boolean autoDismiss) {
        // Resolves the string resource and passes it to the host activity's status bar with the
        // given background drawable.
        String message = activity.getString(msg);
        mainActivity.showStatus(message, image, autoDismiss);
    }

    //======================================================
    // Setup dialog
    //======================================================

    private void showSetupDialog() {
        // Built once with its listeners; every call then reloads the fields from state below
        // before showing.
        if (setupDialog == null) {
            setupDialog = new Dialog(activity, R.style.MyThemeCompat);
            setupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setupDialog.setCanceledOnTouchOutside(false);
            setupDialog.setContentView(R.layout.dt70kv_fgr_test_setup);

            if (setupDialog.getWindow() != null) {
                setupDialog.getWindow().getAttributes().width = LinearLayout.LayoutParams.MATCH_PARENT;
                setupDialog.getWindow().getAttributes().height = LinearLayout.LayoutParams.MATCH_PARENT;
            }

            final TextView maxCurrent = setupDialog.findViewById(R.id.ui_txw_max_amp);
            final TextView timer = setupDialog.findViewById(R.id.ui_txw_timer);

            // The standard spinner uses DeviceState.STANDARDS and the mode spinner the glove class
            // names, so positions equal the stored codes.
            final Spinner standard = dialogFactory.createSpinnerFromArray(R.id.ui_spr_standard, DeviceState.STANDARDS, setupDialog);
            final Spinner overcurrent = dialogFactory.createSpinnerFromArray(R.id.ui_spr_mode, gloveClasses, setupDialog);
            final Spinner dispositivo = dialogFactory.createSpinner(R.id.ui_spr_max_amp, R.array.enable_disable, setupDialog);

            TextView dlgTitle = setupDialog.findViewById(R.id.dlg_title);
            dlgTitle.setText(R.string.test_setup);

            ImageView dlgIcon = setupDialog.findViewById(R.id.dlg_icon);
            dlgIcon.setImageResource(R.drawable.ic_options);

            setupDialog.findViewById(R.id.ui_btn_max_amp).setOnClickListener(view -> showMaxLeakageDialog(maxCurrent, view));
            final ImageButton startBtn = setupDialog.findViewById(R.id.ui_btn_timer);
            startBtn.setOnClickListener(view -> showTimerPicker(standard, timer, view));

            standard.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Standard position 1 disables the timer button and text. Any change of
                    // standard resets the timer text to the max test time.
                    if (pos == 1) {
                        startBtn.setEnabled(false);
                        timer.setEnabled(false);
                    } else {
                        startBtn.setEnabled(true);
                        timer.setEnabled(true);
                    }

                    timer.setText(formatter.formatTime(state.getMaxTestTime()));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            dispositivo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                    // The max current line is visible only while the limit is enabled (position
                    // 0).
                    if (position == 0) {
                        setupDialog.findViewById(R.id.lineMaxCurrent).setVisibility(View.VISIBLE);
                    } else {
                        setupDialog.findViewById(R.id.lineMaxCurrent).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            setupDialog.findViewById(R.id.buttonSave).setOnClickListener(view -> applyTestSetup(standard, overcurrent, timer, dispositivo, maxCurrent, view));
            setupDialog.findViewById(R.id.buttonCancel).setOnClickListener(this::onCancelFilesClick);
            setupDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(this::onCancelSetupClick);
        }

        final TextView maxCurrent = setupDialog.findViewById(R.id.ui_txw_max_amp);
        final TextView timer = setupDialog.findViewById(R.id.ui_txw_timer);

        // The spinners are refilled on each show, then their selections are set from the stored
        // standard and glove class.
        final Spinner standard = dialogFactory.createSpinnerFromArray(R.id.ui_spr_standard, DeviceState.STANDARDS, setupDialog);
        final Spinner mode = dialogFactory.createSpinnerFromArray(R.id.ui_spr_mode, gloveClasses, setupDialog);
        final Spinner dispositivo = dialogFactory.createSpinner(R.id.ui_spr_max_amp, R.array.enable_disable, setupDialog);

        timer.setText(formatter.formatTime(state.getTestDuration()));
        standard.setSelection(state.getStandard());
        mode.setSelection(state.getGloveClass());

        // A max amp of 0 means the limit is disabled, matching applyTestSetup, which writes 0 for
        // the disabled position. In that case the text shows defaultLeakage.
        if (state.getMaxAmp() > 0) {
            dispositivo.setSelection(0);
            maxCurrent.setText(state.getMaxAmp() + " " + unitText);
        } else {
            dispositivo.setSelection(1);
            maxCurrent.setText(defaultLeakage + " " + unitText);
        }

        setupDialog.show();
    }

    /**
     * Aplica ajustes referentes ao setup do teste.
     */
    private void applyTestSetup(Spinner standard, Spinner overcurrent, TextView timer, Spinner dispositivo,
                                TextView maxCurrent, View view) {
        // Se houve mudança na configuração realiza atualização
        if (standard.getSelectedItemPosition() != state.getStandard()) {
            sendCommand(protocol.commands.writeStandard(standard.getSelectedItemPosition()));
        }

        // Se houve mudança na configuração realiza atualização
        if (overcurrent.getSelectedItemPosition() != state.getGloveClass()) {
            sendCommand(protocol.commands.writeGloveClass(overcurrent.getSelectedItemPosition()));
        }

        // Se houve mudança na configuração realiza atualização
        String[] timeParts = timer.getText().toString().split(":");
        // The timer text is minutes and seconds split by a colon, so 02:30 gives 2 * 60 + 30 = 150
        // seconds. Only a value different from the stored duration is sent.
        int seconds = Integer.parseInt(timeParts[0]) * 60 + Integer.parseInt(timeParts[1]);
        if (seconds != state.getTestDuration()) {
            sendCommand(protocol.commands.writeTestDuration(seconds));
        }

        // Unlike the other settings, max amp is written on every save. The unit is removed and the
        // rest trimmed and parsed; text that fails to parse sends no max-amp command at all. The
        // disabled position writes 0.
        if (dispositivo.getSelectedItemPosition() == 0) {
            try {
                String text = maxCurrent.getText().toString().replace(TesterProtocol.MICROAMP_UNIT, "");
                int number = Integer.parseInt(text.trim());
                sendCommand(protocol.commands.writeMaxAmp(number));
            } catch (Exception e) {
            }
        } else {
            sendCommand(protocol.commands.writeMaxAmp(0));
        }

        // BUSY disables start, stop, setup and the menu entry until replies move the state on.
        state.setState(DeviceState.DeviceEvent.BUSY);
        showStatusMessage(R.string.updating, R.drawable.chamfer_small_yellow, true);
        setupDialog.dismiss();
    }

    //======================================================
    // Interface GpsCallback
    //======================================================

    @Override
    public void onGpsResult(int code, String[] coordinates) {
        // Code 0 shows the wait icon with the button disabled; code 2 restores the GPS icon and
        // enables it.
        switch (code) {
            case 0:
                buttonEnabler.setImageButtonImage(gpsButton, R.drawable.ic_wait, false);
                break;

            case 1:
                // coordinates are ordered longitude, latitude, altitude, accuracy, the same order
                // requestLocation builds. The fix is stored in the current record and in the
                // database.
                if (coordinates != null && currentRecord != null) {
                    currentRecord.setLongitude(Double.parseDouble(coordinates[0]));
                    currentRecord.setLatitude(Double.parseDouble(coordinates[1]));
                    currentRecord.setAltitude(Double.parseDouble(coordinates[2]));
                    currentRecord.setAccuracy(Double.parseDouble(coordinates[3]));
                    database.saveGpsData(currentRecord);
                }
            // Case 1 has no break and falls into case 2, so a saved fix also restores the GPS
            // icon.
            case 2:
                buttonEnabler.setImageButtonImage(gpsButton, R.drawable.ic_gps_states, true);
                break;
        }
    }

    //=================================
    // Operações com os arquivos do registro
    //=================================

    /**
     * Abre o arquivo de anotação do registro atual.
     */
    private void startRecording() {
        if (currentRecord != null)	{
            database.initDirectories(activity, DEVICE_NAME);
            // Records are keyed on disk by serial number and the id from getTimestamp2(); the
            // annotation, picture and map files all use that same pair.
            File file = database.getAnnotationFile(currentRecord.getSerialNumber(), currentRecord.getTimestamp2() + "");
            voiceAnnotation.setFile(file);
            voiceAnnotation.show(currentRecord.getType() + "");
        }
    }

    /**
     * Salva em arquivo os dados com localização e mapa.
     */
    private void showMap() {
        // An accuracy of 0.0 counts as no stored fix, so the map opens only after a GPS result was
        // saved to the record.
        if (currentRecord != null && currentRecord.getAccuracy() != 0.0) {
            database.initDirectories(activity, DEVICE_NAME);
            GpsPoint data = new GpsPoint(currentRecord.getType() + "", currentRecord.getLongitude(),
                    currentRecord.getLatitude(), currentRecord.getAltitude() + "", currentRecord.getAccuracy() + "");
            File image = database.getMapSnapshotFile(currentRecord.getSerialNumber(), currentRecord.getTimestamp2() + "");
            mapController.openWithMarker(image, data);
        }
    }

    /**
     * Abre a captura de imagem para o registro atual.
     */
    public void takePicture() {
        // Directories are created before the image file is resolved, so the capture has a place to
        // write.
        if (database != null && currentRecord != null) {
            database.initDirectories(activity, DEVICE_NAME);
            File file = database.getImageFile(currentRecord.getSerialNumber(), currentRecord.getTimestamp2() + "");
            pictureCapture.showPictureAsync(file);
        }
    }

    /**
     * Abre o registro selecionado e gera o relatório.
     */
    private void openRecord(int index) {
        // Needs a checked row and a pager; the list is fetched again and indexed by position,
        // following the order rule noted in showFilesDialog.
        if (index > -1 && pagerAdapter != null) {
            List<FileRecord> records = database.getFileList(state.getDateFormat(), state.getTimeFormat());
            if (records == null) return;

            // Loaded with a null observer, so this record's events do not reach update and
            // currentRecord is left alone. Its results are put in the pager for the screenshots.
            TestSession record = database.loadTest(null, records.get(index).fileId, records.get(index).gloveSerial);
            if (record == null) return;

            pagerAdapter.updateResults(record, state);

            if (progressDialog == null) {
                showProgressDialog();
            }

            progressDialog.show();

            // The report is written on a new thread so the progress dialog stays responsive;
            // UiHandler messages close it and restore the pager.
            new Thread(() -> saveRecordReport(record)).start();
            hideOverlay(activity);
        }
    }

    /**
     * Gera o relatório do registro com as capturas de tela.
     */
    private void saveRecordReport(TestSession session) {
        // Runs on the worker thread. It snapshots the voltage and current fragments into the temp
        // directory and gathers the session's stored picture and map files for the report.
        File screenshot1 = dialogFactory.saveScreenshot(pagerAdapter.getVoltageFragment(), database.getTempDir());
        File screenshot2 = dialogFactory.saveScreenshot(pagerAdapter.getCurrentFragment(), database.getTempDir());

        File picture = database.getImageFile(session.getSerialNumber(), session.getTimestamp2() + "");
        File map = database.getMapSnapshotFile(session.getSerialNumber(), session.getTimestamp2() + "");

        reportGenerator.writeReport(session, state, picture, map, new File[] {screenshot1, screenshot2});
    }

    /**
     * Ocultar ou mostrar o botão de imagem.
     * @param state - código para estado da janela.
     */
    private void updatePictureButton(int state) {
        // Code 0 shows the wait icon with the button disabled; code 1 restores the picture icon
        // and enables it. Other codes change nothing.
        switch (state)  {
            case 0:
                buttonEnabler.setButtonImage(R.id.bt_picture, R.drawable.ic_wait, false);
                break;

            case 1:
                buttonEnabler.setButtonImage(R.id.bt_picture, R.drawable.ic_picture_states, true);
                break;
        }
    }

    /**
     * Inicia a localização ou mostra a já registrada.
     */
    private void requestLocation() {
        if (currentRecord != null) {
            // An accuracy of 0.0 starts a new fix; otherwise the stored coordinates are shown in
            // the order longitude, latitude, altitude, accuracy.
            if (currentRecord.getAccuracy() == 0.0) {
                gpsTracker.startTracking();
            } else {
                String[] coordinates = new String[4];
                coordinates[0] = currentRecord.getLongitude() + "";
                coordinates[1] = currentRecord.getLatitude() + "";
                coordinates[2] = currentRecord.getAltitude() + "";
                coordinates[3] = currentRecord.getAccuracy() + "";
                gpsTracker.showGpsDetails(coordinates);
            }
        }
    }

    /**
     * Solicita o potencial atual ao equipamento.
     */
    private void requestPotential() {
       // Posted from TEST_FINISHED; handleResponse case 17 calls this request again while the
       // reading stays above 100 V.
       sendCommand(protocol.requests.requestPotential());
    }

    public static class UiHandler extends Handler	{
        /**
         * A weak reference, so a pending message does not keep the controller reachable.
         */
        private final WeakReference<Dt70kvController> view;

        public UiHandler(Dt70kvController view) {
            this.view = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            Dt70kvController view = this.view.get();

            // Message 0 puts the status line text from msg.obj. Messages 1 and 2 both close the
            // progress dialog, hide the ramp icons and put the current record back in the pager,
            // replacing the exported record openRecord loaded there.
            switch (msg.what) {
                case 0:
                    view.setStatusText((String) msg.obj);
                    break;

                case 1:
                    view.progressDialog.dismiss();
                    view.pagerAdapter.hideRampIcons();

                    if (view.currentRecord != null) {
                        view.pagerAdapter.updateResults(view.currentRecord, view.state);
                    }

                    break;

                case 2:
                    view.progressDialog.dismiss();
                    view.pagerAdapter.hideRampIcons();

                    if (view.currentRecord != null) {
                        view.pagerAdapter.updateResults(view.currentRecord, view.state);
                    }

                    break;
            }
        }
    }

    //======================================================
    // Salva as configurações gerais relativas a dispositivo.
    //======================================================

    /**
     * Aplica as configurações de cada um dos spinners aos objetos de estado.
     */
    private void applyGeneralSetup(Spinner automatic, Spinner date_format, Spinner time_format,
                                   Spinner language, View view) {
        // Position 0 enables auto-connect and position 1 disables it; any other position leaves
        // the stored value unchanged.
        switch (automatic.getSelectedItemPosition()) {
            case 0:
                state.setEnabled(true);
                break;

            case 1:
                state.setEnabled(false);
                break;

            default:
                break;
        }

        int dateFormat;
        // Same reversed mapping as the date spinner listener: position 0 is code 2, position 1
        // code 1, any other code 0.
        switch (date_format.getSelectedItemPosition()) {
            case 0:
                dateFormat = 2;
                break;

            case 1:
                dateFormat = 1;
                break;

            default:
                dateFormat = 0;
                break;
        }

        int timeFormat;
        // Position 0 gives code 4 (24-hour) and any other position code 3. This local shadows the
        // timeFormat field.
        if (time_format.getSelectedItemPosition() != 0) {
            timeFormat = 3;
        } else {
            timeFormat = 4;
        }

        int languageCode;
        switch (language.getSelectedItemPosition()) {
            case 0:
                languageCode = 0;
                break;

            case 1:
                languageCode = 1;
                break;

            default:
                languageCode = 2;
                break;
        }

        state.setDateFormat(dateFormat);
        state.setTimeFormat(timeFormat);
        state.setLanguage(languageCode);

        // BUSY is set before the writes so the buttons stay disabled; the clock is written from
        // state's date before the general setup block.
        state.setState(DeviceState.DeviceEvent.BUSY);

        showStatusMessage(R.string.updating, R.drawable.chamfer_small_yellow, true);
        sendCommand(protocol.commands.buildClockRequest(state.getDate()));
        sendCommand(protocol.commands.writeGeneralSetup(state));

        ((Main) activity).saveAutoConnect(state.isEnabled());
        ((Main) activity).saveDisplayFormats(dateFormat, timeFormat);

        generalSetupDialog.dismiss();
    }

    //======================================================
    // Retorno das permissões solicitadas
    //======================================================

    @Override
    public void onPermissionGranted(int mode) {
        // Each code matches a permission request made above and repeats the action that needed it;
        // 204 reuses selectedIndex.
        switch (mode) {
            case 200:
                startRecording();
                break;

            case 201:
                takePicture();
                break;

            case 202:
                requestLocation();
                break;

            case 204:
                openRecord(selectedIndex);
                break;

            case 205:
                showMap();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean isAutoConnect() {
        return state.isEnabled();
    }

    @Override
    public void stop() {
        // Both helpers are null-checked before release, so stop can run even if construction did
        // not finish.
        if (gpsTracker != null) gpsTracker.stopGps();
        if (pictureCapture != null) pictureCapture.release();
    }

    @Override
    public void update(Observable observable, Object arg) {
        // DeviceState events go to handleStateChange and TestSession events to handleRecordChange;
        // any other observable or argument type is ignored.
        if (observable instanceof DeviceState) {
            if (arg instanceof DeviceState.DeviceEvent) {
                handleStateChange((DeviceState.DeviceEvent) arg);
            }
        } else if (observable instanceof TestSession) {
            if (arg instanceof TestSession.SessionEvent){
                handleRecordChange((TestSession.SessionEvent) arg);
            }
        }
    }

    //======================================================
    // Operações com o registrador (TestScreen)
    //======================================================

    /**
     * Propaga os comandos que devem ser enviados ao dispositivo.
     * @param command - instrução.
     */
    public void sendCommand(Command command) {
        mainActivity.writeRequest(command);
    }

    @Override
    public void setAutoConnect(boolean state) {
        this.state.setEnabled(state);
    }

    @Override
    public Command getStatusPoll() {
        // The status poll for this screen is the register 2 request.
        return protocol.requests.requestRegister(2);
    }

    @Override
    public void addPanel(LinearLayout layout) {
        // The height of the control strip comes from a dimension resource; removeAllViews keeps
        // only this panel in the layout.
        View control = View.inflate(activity, layoutId, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) activity.getResources().getDimension(R.dimen.md15kvr_controls_height));

        control.setLayoutParams(params);

        layout.removeAllViews();
        layout.addView(control);

        startButton = control.findViewById(R.id.bt_start);
        startButton.setOnClickListener(this::onStartClick);
        stopButton = control.findViewById(R.id.bt_stop);
        stopButton.setOnClickListener(this::onStopClick);
        setupButton = control.findViewById(R.id.bt_setup);
        setupButton.setOnClickListener(this::onSetupClick);
        // Main adds the panel after the toolbar, so the buttons of both exist for the first state.
        state.setState(DeviceState.DeviceEvent.DISCONNECTED);
    }

    @Override
    public void prepareMenu(Menu menu, int res) {
        this.menu = menu;
        menuId = res;

        // menuItem is looked up only once; pagerAdapter is null until clearResults, and then the
        // result views are reset.
        if (menuItem == null)	{
            menuItem = menu.findItem(res);
        }

        if (pagerAdapter == null) {
            return;
        }

        pagerAdapter.resetAll();
        pagerAdapter.hideRampIcons();
    }

    @Override
    public void setDisplayFormats(int dateFormat, int timeFormat) {
        state.setDateFormat(dateFormat);
        state.setTimeFormat(timeFormat);
    }

    /**
     * Configura a tela.
     * @param layoutId - Layout dos botões.
     */
    @Override
    public void showPage(int layoutId) {
        // The media buttons start disabled and are enabled by FILE_SAVED_OR_OPENED when a finished
        // record is open. Export and details are hidden from this screen.
        controlsLayout = activity.findViewById(layoutId);
        controlsLayout.findViewById(R.id.bt_export).setVisibility(View.GONE);
        controlsLayout.findViewById(R.id.bt_details).setVisibility(View.GONE);

        mapButton = controlsLayout.findViewById(R.id.btn_map);
        saveButton = controlsLayout.findViewById(R.id.bt_save);
        managerButton = controlsLayout.findViewById(R.id.bt_manager);
        gpsButton = controlsLayout.findViewById(R.id.bt_gps);
        pictureButton = controlsLayout.findViewById(R.id.bt_picture);
        recordButton = controlsLayout.findViewById(R.id.bt_record);

        // Por padrão desabilita até que sejam gerados dados no equipamento
        saveButton.setEnabled(false);
        recordButton.setEnabled(false);
        pictureButton.setEnabled(false);
        gpsButton.setEnabled(false);
        mapButton.setEnabled(false);

        // Botão para salvar o registro
        saveButton.setOnClickListener(this::onSaveRecordClick);

        // Botão para abrir o gerenciador de arquivos
        managerButton.setOnClickListener(this::onManagerClick);

        // Botão para realizar o registro fotográfico dos dados
        pictureButton.findViewById(R.id.bt_picture).setOnClickListener(this::onPictureClick);

        // Botão para recuperar a posição geográfica do dispositivo de medição
        gpsButton.setOnClickListener(this::onGpsClick);

        // Botão para abrir o arquivo de anotação do registro
        recordButton.setOnClickListener(this::onRecordClick);

        // Botão para abrir o mapa com a posição do registro
        mapButton.setOnClickListener(this::onMapClick);

        managerButton.setEnabled(true);
        dialogFactory.clearLayout(overlay);
    }

    @Override
    public void clearResults() {
        // A new adapter replaces the old one on every call. When the pager view is missing the
        // method returns early and the new adapter is never attached.
        pagerAdapter = new TestPagerAdapter(activity.getSupportFragmentManager(), activity.getBaseContext());
        viewPager = activity.findViewById(R.id.pager);

        if (viewPager == null) {
            return;
        }

        viewPager.setAdapter(pagerAdapter);
        // The offscreen limit equals the page count, so every page stays attached; state events
        // write to the result fragment and the report screenshots the voltage and current
        // fragments.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

        SlidingTabLayout slidingTabLayout = activity.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
        slidingTabLayout.setBackground(activity.getResources().getDrawable(R.drawable.chamfer_black_top));

        // The tab indicator is gray for every tab position.
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.GRAY;
            }
        });

        slidingTabLayout.setViewPager(viewPager);
    }

    /**
     * Solicita os parâmetros gerais ao equipamento.
     */
    @Override
    public void onOptionsSelected() {
        // The state goes BUSY while the header, block and general setup requests are sent; the
        // general setup reply (code 4) fills state and shows the dialog.
        showStatusMessage(R.string.read_general_params, R.drawable.chamfer_small_yellow, true);
        state.setState(DeviceState.DeviceEvent.BUSY);

        // The menu item is fetched lazily because prepareMenu may not have found it; onOptionsSelected needs
        // menu already set.
        if (menuItem == null) {
            menuItem = menu.findItem(menuId);
        }

        sendCommand(protocol.requests.buildHeaderRequest());
        sendCommand(protocol.requests.buildBlockRequest());
        sendCommand(protocol.requests.requestGeneralSetup());
    }

    /**
     * Atualiza o estado a partir do estado da conexão.
     * @param state - código do estado da conexão com o registrador.
     */
    @Override
    public void onLinkStateChanged(int state) {
        // Link codes 0, 3 and 5 become DISCONNECTED, 1 CONNECTING, 2 CONNECTED and 4
        // NOT_RESPONDING; any other code is ignored.
        switch (state) {
            case 0:
            case 3:
            case 5:
                this.state.setState(DeviceState.DeviceEvent.DISCONNECTED);
                break;

            case 1:
                this.state.setState(DeviceState.DeviceEvent.CONNECTING);
                break;

            case 2:
                this.state.setState(DeviceState.DeviceEvent.CONNECTED);
                break;

            case 4:
                this.state.setState(DeviceState.DeviceEvent.NOT_RESPONDING);
                break;

            default:
                break;
        }
    }

    /**
     * Trata as respostas recebidas de acordo com o código.
     * @param code - código da resposta.
     * @param message - resultado recebido pela porta de comunicação.
     */
    @Override
    public void handleResponse(int code, String message) {
        // Negative codes carry identity, memory and clock data, positive codes status and
        // settings. Codes 14, 16, 19 and 21 only request a setting again: standard, max amp, glove
        // class and duration.
        switch (code)	{
            case -18:
                state.setHardwareVersion(protocol.parser.parseFirstByte(message));
                break;

            case -16:
                state.setFirmwareVersion(protocol.parser.parseLastResult(message));
                break;

            case -12:
                sendCommand(protocol.requests.buildBlockRequest());
                break;

            // After the memory map is stored, six requests follow: day, seconds, glove class,
            // standard, duration and max amp, the last sent.
            case -9:
                state.setMemoryMap(protocol.parser.parseNumber(message));
                sendCommand(protocol.requests.buildDayRequest());
                sendCommand(protocol.requests.buildSecondsRequest());
                sendCommand(protocol.requests.requestGloveClass());
                sendCommand(protocol.requests.requestStandard());
                sendCommand(protocol.requests.requestTestDuration());
                sendCommand(protocol.requests.requestMaxAmp());
                break;

            case -4:
                state.setFreeMemory(protocol.parser.percentRemaining(message));
                break;

            case -1:
                state.setDate(protocol.parser.parseDate(message));
                break;

            case 1:
                state.updateStatusFlags(protocol.parser.parseStatusFlags(message));
                state.updateRampFlags(protocol.parser.parseRampFlags(message));

                // Flag 1 is the one case 15 maps to TEST_RUNNING. While it is set the test number
                // is requested, but only while unknown (below zero), and register 12 is requested
                // on each status reply.
                if (state.isFlagSet(1)) {
                    if (state.getTestNumber() < 0) {
                        sendCommand(protocol.requests.requestTestNumber());
                    }

                    sendCommand(protocol.requests.requestRegister(12));
                }

                // Mensagens longas trazem também a data e a medição
                if (message.length() >= 48) {
                    // The real-time date is stored only once per DeviceState, because a later
                    // reply finds it non-null. A disconnect replaces the state and so allows a new
                    // one.
                    if (state.getRtDate() == null) {
                        state.setRtDate(protocol.parser.parseRtDate(message));
                    }

                    Measurement measurement = protocol.parser.parseMeasurement(message);
                    state.setMeasurement(measurement);
                }

                break;

            case 4:
                protocol.parser.parseGeneralSetup(state, message);
                showGeneralSetup(true);
                break;

            case 8:
                state.setTestNumber(protocol.parser.parseTestNumber(message));
                break;

            case 9:
                sendCommand(protocol.requests.requestGloveClass());
                sendCommand(protocol.requests.requestStandard());
                sendCommand(protocol.requests.requestTestDuration());
                sendCommand(protocol.requests.requestMaxAmp());
                break;

            case 13:
                state.setStandard(protocol.parser.parseStandard(message));
                break;

            case 14:
                sendCommand(protocol.requests.requestStandard());
                break;

            case 15:
                // The max-amp reply is where the state leaves BUSY: TEST_RUNNING while flag 1 is
                // set, STANDY_BY otherwise. Max amp is the last request sent in the -9 and 9
                // chains.
                state.setMaxAmp(protocol.parser.parseMaxAmp(message));

                if (state.isFlagSet(1)) {
                    state.setState(DeviceState.DeviceEvent.TEST_RUNNING);
                } else {
                    state.setState(DeviceState.DeviceEvent.STANDY_BY);
                }

                break;

            case 16:
                sendCommand(protocol.requests.requestMaxAmp());
                break;

            case 17:
                double potential = protocol.parser.parsePotential(message);

                // Above 100 V the potential is asked for again at once and the warning image
                // toggles on each reply, so it blinks. At 100 V or less the note shows "< 100 V"
                // and the result dialog's yes button is enabled.
                if (potential > 100) {
                    sendCommand(protocol.requests.requestPotential());

                    if (resultDialog != null) {
                        String text = activity.getString(R.string.potential).toUpperCase() + ": " + formatter.formatVoltage(potential);
                        ((TextView) resultDialog.findViewById(R.id.observation)).setText(text);

                        if (resultDialog.findViewById(R.id.ui_iv_warning).getVisibility() == View.VISIBLE) {
                            resultDialog.findViewById(R.id.ui_iv_warning).setVisibility(View.INVISIBLE);
                        } else {
                            resultDialog.findViewById(R.id.ui_iv_warning).setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (resultDialog != null) {
                        String text = activity.getString(R.string.potential).toUpperCase() + ": " + "< 100 V";
                        ((TextView) resultDialog.findViewById(R.id.observation)).setText(text);
                        resultDialog.findViewById(R.id.ui_iv_warning).setVisibility(View.INVISIBLE);

                        TextView dlgTitle = resultDialog.findViewById(R.id.dlg_title);
                        dlgTitle.setText(R.string.md_test_finished);

                        Button btn_yes = resultDialog.findViewById(R.id.btn_yes);
                        btn_yes.setText(R.string.ok);
                        resultDialog.findViewById(R.id.btn_yes).setEnabled(true);
                    }
                }

                break;

            case 18:
                state.setGloveClass(protocol.parser.parseGloveClass(message));
                break;

            case 19:
                sendCommand(protocol.requests.requestGloveClass());
                break;

            case 20:
                state.setTestDuration(protocol.parser.parseTestDuration(message));
                break;

            case 21:
                sendCommand(protocol.requests.requestTestDuration());
                break;

            default:
                break;
        }
    }

    private void handleStateChange(DeviceState.DeviceEvent event) {
        switch (DeviceState.DeviceEvent.values()[event.ordinal()]) {
            // With no current record, start goes straight to the warning. A record without a glove
            // serial is replaced by a fresh ready session. A named record that is not ready asks
            // first through showGloveWarning and returns.
            case BUTTON_START:
                if (currentRecord != null) {
                    if (currentRecord.getGloveSerial().length() <= 0) {
                        currentRecord = new TestSession(this, DEVICE_NAME, SERIAL_NUMBER);
                        currentRecord.setReady(true);
                    } else {
                        // Já existem dados para a luva: pede confirmação antes de sobrescrever
                        if (!currentRecord.isReady()) {
                            showGloveWarning();
                            return;
                        }

                        // A named record that is already ready is replaced by a ready session
                        // keeping its id and glove serial, so the new test overwrites the same
                        // file.
                        long id = currentRecord.getTimestamp2();
                        String serial = currentRecord.getGloveSerial();
                        currentRecord = new TestSession(this, DEVICE_NAME, SERIAL_NUMBER);
                        currentRecord.setReady(true);
                        currentRecord.setTimestamp(id);
                        currentRecord.setGloveSerial(serial);
                    }
                }

                // Every start request passes through the grounding warning; only its confirm
                // button requests the start that sends the start frame.
                showStartWarning();
                break;

            case BUTTON_STOP:
                // The stop button is disabled right after the stop command is sent. The button is
                // enabled again by TEST_RUNNING, TEST_STARTING or STANDY_BY.
                stopButton.setEnabled(false);
                sendCommand(protocol.commands.stopTest());
                break;

            case BUTTON_SETUP:
                showSetupDialog();
                break;

            case DISCONNECTED:
                if (setupDialog != null && setupDialog.isShowing()) {
                    setupDialog.dismiss();
                }

                if (generalSetupDialog != null && generalSetupDialog.isShowing()) {
                    generalSetupDialog.dismiss();
                }

                // The controls go to the offline layout and the pager results are cleared before
                // the state is replaced.
                managerButton.setEnabled(true);
                startButton.setEnabled(false);
                stopButton.setEnabled(false);
                setupButton.setEnabled(false);
                pagerAdapter.resetAll();

                int dateFormat = state.getDateFormat();
                int timeFormat =state.getTimeFormat();

                // A disconnect replaces the whole DeviceState so no flags, dates or measurements
                // from the old link survive; only the display formats (date and time
                // format) are carried over, and the new instance must be observed again or later
                // events would never reach this controller.
                state = new DeviceState();
                state.addObserver(this);
                state.setDateFormat(dateFormat);
                state.setTimeFormat(timeFormat);
                break;

            case CONNECTING:
            // While connecting or busy, start, stop, setup and the menu entry are all disabled.
            case BUSY:
                startButton.setEnabled(false);
                stopButton.setEnabled(false);
                setupButton.setEnabled(false);
                menuItem.setEnabled(false);
                break;

            case CONNECTED:
                managerButton.setEnabled(true);
                startButton.setEnabled(true);
                stopButton.setEnabled(false);
                setupButton.setEnabled(true);
                menuItem.setEnabled(false);
                // On connect the start request is sent and the state moves to BUSY, which disables
                // the buttons enabled just above until replies arrive.
                sendCommand(protocol.requests.buildStartRequest());
                state.setState(DeviceState.DeviceEvent.BUSY);
                break;

            case STANDY_BY:
                showStatusMessage(R.string.ready, R.drawable.chamfer_small_green, false);

                // Flag 13 leaves start, setup and the menu as they were; AUTO_PILOT is where they
                // get locked and the lock dialog shows.
                if (!state.isFlagSet(13)) {
                    startButton.setEnabled(true);
                    setupButton.setEnabled(true);
                    menuItem.setEnabled(true);
                }

                stopButton.setEnabled(true);
                startButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                break;

            case VERSION:
                mainActivity.setFirmwareText(state.getVersionString());
                break;

            case AUTO_PILOT:
                // With flag 13 set, the lock dialog is shown and start, setup and the menu are
                // disabled. Flag 4 is passed to the dialog.
                if (state.isFlagSet(13)) {
                    dialogFactory.showLockDialog(state.isFlagSet(4));
                    startButton.setEnabled(false);
                    setupButton.setEnabled(false);
                    menuItem.setEnabled(false);
                } else {
                    startButton.setEnabled(true);
                    setupButton.setEnabled(true);
                    menuItem.setEnabled(true);
                }

                break;

            case INTERNAL_ERROR:
                // Ramp flag 6 shows the error dialog and locks start, setup and the menu; clearing
                // it enables them again.
                if (state.isRampFlagSet(6)) {
                    dialogFactory.showErrorDialog();
                    startButton.setEnabled(false);
                    setupButton.setEnabled(false);
                    menuItem.setEnabled(false);
                } else {
                    startButton.setEnabled(true);
                    setupButton.setEnabled(true);
                    menuItem.setEnabled(true);
                }

                break;

            case STANDARD:
                // Standard and glove class changes both refresh the max voltage text, because
                // state.getStepValue depends on them.
                pagerAdapter.getResultFragment().setStandard(state.getStandardName());
                pagerAdapter.getResultFragment().setMaxVoltage(formatter.formatVoltage(state.getStepValue()));
                break;

            case GLOVE_CLASS:
                pagerAdapter.getResultFragment().setGloveClass(state.getGloveClass());
                pagerAdapter.getResultFragment().setMaxVoltage(formatter.formatVoltage(state.getStepValue()));
                break;

            case TEST_DURATION:
                pagerAdapter.getResultFragment().setTimer(formatter.formatTime(state.getTestDuration()));
                break;

            case RAMP_UP:
                pagerAdapter.getResultFragment().showRampUpIcon();
                break;

            case RAMP_FIX:
                pagerAdapter.getResultFragment().showRampFixIcon();
                break;

            case RAMP_DOWN:
                pagerAdapter.getResultFragment().showRampDownIcon();
                break;

            case RAMP_FINISHED:
                pagerAdapter.getResultFragment().hideRampIcons();
                break;

            case MAX_AMP:
                // A max amp of 0 shows dashes, the same disabled encoding used by the setup
                // dialog.
                if (state.getMaxAmp() > 0) {
                    pagerAdapter.getResultFragment().setMaxCurrent(formatter.formatCurrent(state.getMaxAmp()));
                } else {
                    pagerAdapter.getResultFragment().setMaxCurrent(" - - - ");
                }

                break;

            case RT_MEASUREMENT:
                // Measurements update the chart on every event but are added to a record only
                // while one exists.
                pagerAdapter.getResultFragment().updateTimeValues(state.getMeasurement(), state.getTestDuration());
                if (currentRecord != null) {
                    currentRecord.addMeasurement(state.getMeasurement());
                }
                break;

            case RT_TEST_NUMBER:
                pagerAdapter.getResultFragment().setTestNumber(state.getTestNumber());

                // A record is created here if none exists and filled from state: memory map,
                // hardware and firmware versions, test number, reserved mode and glove class.
                if (currentRecord == null) {
                    currentRecord = new TestSession(this, DEVICE_NAME, SERIAL_NUMBER);
                }

                currentRecord.setStatus(state.getMemoryMap());
                currentRecord.setMinorVersion(state.getHardwareVersion());
                currentRecord.setPatchVersion(state.getFirmwareVersion());
                currentRecord.setType(state.getTestNumber());
                currentRecord.setTestMode(state.getReserved());
                currentRecord.setGloveClass(state.getGloveClass());
                break;

            case RT_DATE:
                // RT_DATE and RT_MEASUREMENT update currentRecord only when it exists; it is
                // created on RT_TEST_NUMBER.
                if (currentRecord != null) {
                    currentRecord.setTimestamp(state.getRtDate());
                }
                break;

            case FIRMWARE:
            case HARDWARE:
                showStatusMessage(R.string.firmware_was_read, R.drawable.chamfer_small_yellow, true);
                break;

            case TEST_CANCELLED:
                // A cancelled test gives back the controls, with start still locked by flag 13,
                // and marks the record for saving. The result dialog then opens in timeout mode,
                // its yes button enabled at once.
                startButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);

                if (!state.isFlagSet(13)) {
                    startButton.setEnabled(true);
                }

                setupButton.setEnabled(true);
                managerButton.setEnabled(true);
                menuItem.setEnabled(true);
                pagerAdapter.getResultFragment().hideRampIcons();

                if (currentRecord != null) {
                    currentRecord.updateSaveState();
                }

                showStatusMessage(R.string.test_cancelled, R.drawable.chamfer_small_yellow, false);
                showResultDialog(true);
                break;

            case REQUEST_START:
                // Start and setup are disabled before the start command goes out, so a second
                // start cannot be sent while waiting.
                startButton.setEnabled(false);
                setupButton.setEnabled(false);

                showStatusMessage(R.string.md_warning_test_start, R.drawable.chamfer_small_yellow, true);
                sendCommand(protocol.commands.startTest());
                break;

            case TEST_RUNNING:
                startButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                stopButton.setEnabled(true);
                setupButton.setEnabled(false);
                managerButton.setEnabled(false);
                menuItem.setEnabled(false);

                // Under flag 13 the current record is reset and dropped, so data from this test is
                // not collected into it.
                if (state.isFlagSet(13)) {
                    if (currentRecord != null) {
                        currentRecord.reset();
                        currentRecord = null;
                    }
                }

                if (currentRecord != null) {
                    // The glove serial of the record is shown through the pager's setTimer call.
                    pagerAdapter.setTimer(currentRecord.getGloveSerial());
                }

                showStatusMessage(R.string.md_test_running, R.drawable.chamfer_small_red, true);
                break;

            case TEST_FINISHED:
                startButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);

                if (!state.isFlagSet(13)) {
                    startButton.setEnabled(true);
                    setupButton.setEnabled(true);
                    menuItem.setEnabled(true);
                }

                managerButton.setEnabled(true);
                pagerAdapter.getResultFragment().hideRampIcons();

                if (currentRecord != null) {
                    // The status code becomes the record's result before the save state is
                    // updated, so a save after the test stores it.
                    currentRecord.setResult(state.getStatusCode());
                    currentRecord.updateSaveState();
                }

                showStatusMessage(R.string.finished, R.drawable.chamfer_small_green, false);

                // The potential request is posted 4000 ms after the test finishes; each reply
                // above 100 V in handleResponse case 17 asks again, so polling continues until the
                // reading drops to 100 V or less.
                handler.postDelayed(this::requestPotential, 4000);
                showResultDialog(false);

                break;

            case TEST_STARTING:
                // Same control changes and flag 13 handling as TEST_RUNNING, with the start
                // warning shown in the status bar.
                startButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                stopButton.setEnabled(true);
                setupButton.setEnabled(false);
                managerButton.setEnabled(false);
                menuItem.setEnabled(false);

                if (state.isFlagSet(13)) {
                    if (currentRecord != null) {
                        currentRecord.reset();
                        currentRecord = null;
                    }
                }

                if (currentRecord != null) {
                    pagerAdapter.setTimer(currentRecord.getGloveSerial());
                }

                showStatusMessage(R.string.md_warning_test_start, R.drawable.chamfer_small_yellow, true);
                break;

            case OVERCURRENT:
                // Overcurrent and spark indicators show only while a test number above 0 is known;
                // otherwise they are hidden.
                if (state.getTestNumber() > 0) {
                    pagerAdapter.getResultFragment().setOvercurrentVisible(state.isFlagSet(5));
                } else {
                    pagerAdapter.getResultFragment().setOvercurrentVisible(false);
                }

                break;

            case GENERATION_LOCK:
                pagerAdapter.getResultFragment().setLockVisible(state.isFlagSet(2));
                break;

            case INTERNAL_PROTECTION:
                pagerAdapter.getResultFragment().setProtectionVisible(state.isFlagSet(9));
                break;

            case SPARK_DETECTED:
                if (state.getTestNumber() > 0) {
                    pagerAdapter.getResultFragment().setSparkVisible(state.isFlagSet(4));
                } else {
                    pagerAdapter.getResultFragment().setSparkVisible(false);
                }

                break;

            case EMERGENCY_STOP:
                pagerAdapter.getResultFragment().setEmergencyVisible(state.isFlagSet(3));
                break;

            case RESULT_PASS:
                // Each result case needs a test number above 0, stores the status code in the
                // record when one exists, and leaves only its own indicator visible.
                if (state.getTestNumber() > 0) {
                    if (currentRecord != null) {
                        currentRecord.setResult(state.getStatusCode());
                    }

                    pagerAdapter.getResultFragment().setPassVisible(true);
                    pagerAdapter.getResultFragment().setFailVisible(false);
                    pagerAdapter.getResultFragment().setAbortedVisible(false);
                } else {
                    pagerAdapter.getResultFragment().setPassVisible(false);
                    pagerAdapter.getResultFragment().setFailVisible(false);
                    pagerAdapter.getResultFragment().setAbortedVisible(false);
                }

                break;

            case RESULT_FAIL:
                if (state.getTestNumber() > 0) {
                    if (currentRecord != null) {
                        currentRecord.setResult(state.getStatusCode());
                    }

                    pagerAdapter.getResultFragment().setFailVisible(true);
                } else {
                    pagerAdapter.getResultFragment().setFailVisible(false);
                }

                pagerAdapter.getResultFragment().setPassVisible(false);
                pagerAdapter.getResultFragment().setAbortedVisible(false);
                break;

            case RESULT_ABORTED:
                if (state.getTestNumber() > 0) {
                    if (currentRecord != null) {
                        currentRecord.setResult(state.getStatusCode());
                    }

                    pagerAdapter.getResultFragment().setAbortedVisible(true);
                } else {
                    pagerAdapter.getResultFragment().setAbortedVisible(false);
                }

                pagerAdapter.getResultFragment().setPassVisible(false);
                pagerAdapter.getResultFragment().setFailVisible(false);
                break;

            case RESULT_CLEAR:
                pagerAdapter.getResultFragment().setPassVisible(false);
                pagerAdapter.getResultFragment().setFailVisible(false);
                pagerAdapter.getResultFragment().setAbortedVisible(false);
                break;

            case CONFIG_CHANGED:
                showStatusMessage(R.string.md_configurations_changed, R.drawable.chamfer_small_yellow, true);
                // The device is told to clear its config-changed mark, and BUSY holds the controls
                // until replies arrive.
                sendCommand(protocol.commands.clearConfigChanged());
                state.setState(DeviceState.DeviceEvent.BUSY);
                break;

            case FREE_MEMORY:
                // memoryText exists only after the setup dialog was built, so it is built hidden
                // first when needed.
                if (memoryText == null) {
                    showGeneralSetup(false);
                }

                memoryText.setText(state.getFreeMemory() + " %");
                break;

            case MEMORY_MAP:
                // The memory map is set on MeterProtocol statically, so it affects every user of
                // that class.
                MeterProtocol.setMode(state.getMemoryMap());
                showStatusMessage(R.string.memory_map_was_read, R.drawable.chamfer_small_yellow, true);
                break;

            default:
                break;
        }
    }

    private void handleRecordChange(TestSession.SessionEvent event) {
        // Record events without a current record are ignored; this includes events from records
        // loaded with a null observer.
        if (currentRecord == null) {
            return;
        }

        switch (TestSession.SessionEvent.values()[event.ordinal()]) {
            case TEST_NUMBER:
                pagerAdapter.setTestNumber(currentRecord.getType());
                break;

            case DATE:
                // The record timestamp is formatted with the display formats from state and passed
                // to the pager's setMaxVoltage slot.
                if (currentRecord.getTimestamp() != null) {
                    String dateTime = formatter.formatDate(currentRecord.getTimestamp(), state.getDateFormat(), state.getTimeFormat());
                    pagerAdapter.setMaxVoltage(dateTime);
                }

                break;

            case GLOVE_CLASS:
                // The glove class name is passed to the pager's setStandard slot, indexed through
                // gloveClasses.
                pagerAdapter.setStandard(gloveClasses[currentRecord.getGloveClass()]);
                break;

            case MEASUREMENT:
                pagerAdapter.updateChartData(currentRecord.getLastMeasurement());
                break;

            case FILE_SAVED_OR_OPENED:
                // Save is disabled and the results are cleared before the record is checked, so
                // both paths start from a clean pager.
                saveButton.setEnabled(false);
                pagerAdapter.hideRampIcons();
                pagerAdapter.getResultFragment().resetResults();

                if (currentRecord == null) {
                    return;
                }

                // A record that is not ready is a finished or loaded test. The media buttons are
                // enabled, its results are shown, and the pager moves to the last page.
                if (!currentRecord.isReady()) {
                    recordButton.setEnabled(true);
                    pictureButton.setEnabled(true);
                    gpsButton.setEnabled(true);
                    mapButton.setEnabled(true);

                    pagerAdapter.updateResults(currentRecord, state);
                    viewPager.setCurrentItem(pagerAdapter.getCount() - 1, true);
                    break;
                }

                // A ready record is prepared but not yet tested, so media actions stay disabled
                // and only the glove serial is shown.
                recordButton.setEnabled(false);
                pictureButton.setEnabled(false);
                gpsButton.setEnabled(false);
                mapButton.setEnabled(false);
                pagerAdapter.setTimer(currentRecord.getGloveSerial());

                break;

            case FILE_READY_TO_SAVE:
                saveButton.setEnabled(true);
                break;

            case RESULT_PASS_FAIL:
                // The result code picks the highlighted row in the spark fragment.
                pagerAdapter.getSparkFragment().highlightRow(currentRecord.getResult());
                break;

            case RESET:
                pagerAdapter.hideRampIcons();
                saveButton.setEnabled(false);
                recordButton.setEnabled(false);
                pictureButton.setEnabled(false);
                gpsButton.setEnabled(false);
                mapButton.setEnabled(false);
                break;

            default:
                break;
        }
    }

    @Override
    public void onStateChanged(int trackerState) {
        // The capture helper's callback is moved to the UI thread, so the button is always changed
        // there.
        activity.runOnUiThread(() -> updatePictureButton(trackerState));
    }
}
