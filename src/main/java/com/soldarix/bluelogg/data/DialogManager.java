/*
 * Builds and chains the app's modal dialogs for saved test files, client sites, operators, company
 * details, test objects with their samples, and the connected meter's settings. Changes are
 * written through TestDatabase, and actions such as opening, closing, reporting or erasing are
 * handed to the ReadingListener. Many handlers save, open the next dialog (often showTabs or
 * showTestDetails) and dismiss their own. The four-tab manager lives in tabDialog, which showTabs
 * recreates on each call; the tab methods fill it, and update() enables or hides its buttons when
 * selectedFile, selectedSite or selectedOperator change. The equipment dialog is kept in
 * equipmentDialog so the date, time, erase and save handlers can reach it and close it.
 */
package com.soldarix.bluelogg.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.soldarix.bluelogg.extended.ButtonEnabler;
import com.soldarix.bluelogg.extended.ObservableText;
import com.soldarix.bluelogg.extended.TestFlag;
import com.soldarix.protocol.meter.Document2;
import com.soldarix.protocol.meter.Reading;
import com.soldarix.protocol.meter.SampleGroup;
import com.soldarix.protocol.meter.ValueFormat;
import com.sourcetronic.remote.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Observes its own selection holders, so update() can turn each change of them into button states
 * on the tab manager.
 */
public class DialogManager implements Observer {
	private final String tag = "Dialogs";
	/**
	 * Holds the most recent tab manager. showTabs replaces it on each call, and the tab methods
	 * and update() look up views in it, so they act on the latest manager only. It stays null
	 * until the first showTabs, which update() checks.
	 */
	private Dialog tabDialog;
	private ButtonEnabler buttonEnabler;
	/**
	 * Set by showEquipmentDetails. The date and time callbacks skip their work while it is null,
	 * and the save, cancel and erase handlers dismiss it directly.
	 */
	private Dialog equipmentDialog;
	/**
	 * Current selection in whichever tab was filled last: a test file name on the files tab, or a
	 * site name on the sites tab through onSavedFileSelected. deleteSiteFromList and
	 * editSelectedSite read it as a site name. Empty means nothing is selected.
	 */
	private ObservableText selectedFile;
	/**
	 * Name of the test file the manager opened (confirmSiteChoice) or preselected as open
	 * (showSavedFiles). update() compares selectedFile with it to choose between the load and
	 * close buttons.
	 */
	private ObservableText selectedSite;
	/**
	 * Operator row picked on the operators tab, with the default marker removed; applyOperator
	 * opens it.
	 */
	private ObservableText selectedOperator;
	private ReadingListener callbacks;
	private Activity activity;
	private TestDatabase dataStore;
	/**
	 * Reset to false by showSavedFiles and closeCurrentFile. update() handles only ObservableText
	 * changes, so its notifications change no buttons here.
	 */
	private TestFlag selectionToggle;

	/**
	 * The label ids 1, 2 and 3 are how update() tells the three selection texts apart, so they
	 * must stay distinct. Each text starts as a single space.
	 */
	DialogManager(ReadingListener callbacks, Activity activity, TestDatabase dataStore) {
		super();
		this.callbacks = callbacks;
		this.activity = activity;
		this.dataStore = dataStore;
		this.selectedFile = new ObservableText(1, " ");
		this.selectedSite = new ObservableText(2, " ");
		this.selectedOperator = new ObservableText(3, " ");
		this.selectionToggle = new TestFlag(1, false);
		this.selectedFile.addObserver(this);
		this.selectedSite.addObserver(this);
		this.selectedOperator.addObserver(this);
		this.selectionToggle.addObserver(this);

		this.buttonEnabler = new ButtonEnabler(activity);
		
	}

	/**
	 * Full-screen dialog in the app theme, with no system title and no closing on an outside
	 * touch. The layout must contain dlg_title and dlg_icon, or the lines below fail on a null
	 * view. Callers wire the buttons and call show().
	 */
	private Dialog createThemedDialog(Activity activity, int layoutId, int titleId, int iconId) {
		Dialog dialog = new Dialog(activity, R.style.MyThemeCompat);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(layoutId);
		if (dialog.getWindow() != null) {
			dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		((TextView) dialog.findViewById(R.id.dlg_title)).setText(titleId);
		((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(iconId);
		return dialog;
	}

	/**
	 * Reuses the yes/no layout as a one-button notice: the no button becomes Close and yes is
	 * hidden. It opens over the calling dialog, which stays open so the user can change the name.
	 */
	private void showWarning(int messageId) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_yes_no);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.warning);
		((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
		((TextView) dialog.findViewById(R.id.message)).setText(messageId);
		Button closeBtn = (Button) dialog.findViewById(R.id.btn_no);
		closeBtn.setText(R.string.close);
		closeBtn.setOnClickListener(v -> {
			dialog.dismiss();
		});

		dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dialog.dismiss());
		Button yesBtn = (Button) dialog.findViewById(R.id.btn_yes);
		yesBtn.setVisibility(View.GONE);
		dialog.show();
	}

	/**
	 * Cancel path of the new-site dialog. choice 0 means it was opened from the sites tab, so the
	 * manager reopens on that tab; any other value, such as the 1 passed by startNewTest, just
	 * closes it.
	 */
	private void finishChoice(int choice, Document2 document, Dialog dialog, View v) {
		if (choice == 0) {
			showTabs(1, document);
		}
		dialog.dismiss();
	}

	/**
	 * The tab's content is the view with the given id inside dialog_tab, and its tag is "tab_"
	 * plus that id. The label is upper-cased with the default locale.
	 */
	private void addTab(Activity activity, int id, int labelId, int drwId, TabHost tabHost) {
		String tabLabel = activity.getResources().getString(labelId);
		View tabview = LayoutInflater.from(activity).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
		((TextView) tabview.findViewById(R.id.tab_title)).setText(tabLabel.toUpperCase(Locale.getDefault()));
		((ImageView) tabview.findViewById(R.id.tab_icon)).setImageResource(drwId);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab_" + id);
		tabSpec.setIndicator(tabview);
		tabSpec.setContent(id);
		tabHost.addTab(tabSpec);
	}

	/**
	 * Cancel path of the test setup dialog. With showSites true, as startNewTest and saveNewSite
	 * pass it, the manager reopens on its files tab.
	 */
	private void confirmAndDismiss(Dialog dialog, boolean showSites, Document2 document, View v) {
		dialog.dismiss();
		if (showSites) {
			showTabs(0, document);
		}
	}

	/**
	 * Confirm step shown over the equipment dialog; yes goes to onEraseMemoryConfirmed, which
	 * closes both dialogs.
	 */
	private void showEraseMemoryConfirm(View v) {
		Dialog dialog = createYesNoDialog(activity, R.string.erase_memory, R.drawable.ic_warning, R.string.erase_memory_confirm);
		Button noBtn = dialog.findViewById(R.id.btn_no);
		noBtn.setOnClickListener(v1 -> {
			closeDialog(dialog, v1);
		});
		Button yesBtn = dialog.findViewById(R.id.btn_yes);
		yesBtn.setOnClickListener(v1 -> onEraseMemoryConfirmed(dialog, v1) );
		dialog.show();
	}

	/**
	 * The row text may end with a space and the 'defaults' string that marks the default operator.
	 * Removing it gives the plain name used to look the operator up. Setting selectedOperator
	 * enables the edit button through update().
	 */
	private void onOperatorSelected(AdapterView<?> parent, View view, int position, long id) {
		final String sel = ((TextView) view).getText().toString().replace(" " + activity.getResources().getString(R.string.defaults), "");
		selectedOperator.setText(sel);
	}

	/**
	 * A checked position of -1 means nothing is chosen, and then only the confirm dialog closes.
	 * The object that is deleted is document.getGroupName(), which onTestSelected sets on each
	 * tap. The list row removed is the checked position, so the two must match.
	 */
	private void deleteSelectedObject(ListView objsList, Document2 document, List objs, ArrayAdapter adapter, TextView lblObs, Button btnCancel, Button btnDelete, Button btnEdit, Dialog dialog, View v) {
		if (objsList.getCheckedItemPosition() > -1) {
			String currentObj = document.getGroupName();
			dataStore.deleteObject(document.getOutputFile(), currentObj);
			document.closeGroup(currentObj);
			// The row is removed by its checked position before setItemChecked(-1) clears the
			// check; in the other order remove would be handed -1.
			objs.remove(objsList.getCheckedItemPosition());
			// Puts the dialog back into the no-object state that showTestDetails uses when the
			// document has no group: hint label shown, cancel button reading Close, delete and
			// edit disabled.
			objsList.setItemChecked(-1, true);
			adapter.notifyDataSetChanged();
			lblObs.setVisibility(View.VISIBLE);
			btnCancel.setText(R.string.close);
			btnDelete.setEnabled(false);
			btnEdit.setEnabled(false);
		}
		dialog.dismiss();
	}

	/**
	 * Only builds the confirm dialog. The list, adapter and buttons are passed on so
	 * deleteSelectedObject can update the open test details dialog in place instead of reopening
	 * it.
	 */
	private void showObjectDeleteConfirm(ListView objsList, Document2 document, List objs, ArrayAdapter adapter, TextView lblObs, Button btnCancel, Button btnDelete, Button btnEdit, View v) {
		Dialog dialog = createYesNoDialog(activity, R.string.object_delete, R.drawable.ic_warning, R.string.object_delete_confirm);
		Button noBtn = dialog.findViewById(R.id.btn_no);
		Button yesBtn = dialog.findViewById(R.id.btn_yes);
		noBtn.setOnClickListener(v1 -> dialog.dismiss());
		yesBtn.setOnClickListener(view -> deleteSelectedObject(objsList, document, objs, adapter, lblObs, btnCancel, btnDelete, btnEdit, dialog, view));
		dialog.show();
	}

	/**
	 * Opens the voice note of the checked sample through the listener. With no checked row (-1)
	 * nothing happens and the object dialog stays open.
	 */
	private void applySelectedFile(ListView fileList, ReadingAdapter adapter, Dialog dialog, View v) {
		int position = fileList.getCheckedItemPosition();
		if (position > -1) {
			callbacks.openVoiceNote(adapter.getReading(position).getFile(), adapter.getReading(position).getLabel());
			dialog.dismiss();
		}
	}

	/**
	 * Deletes only the checked sample's audio file. The sample row stays, so play and delete stay
	 * enabled while the audio delete button is turned off. The confirm dialog closes whether or
	 * not a row was checked.
	 */
	private void deleteSelectedFile(ListView fileList, ReadingAdapter adapter, Button btnAudio, Button btnPlay, Button btnDelete, Dialog dialog, View view) {
		int position = fileList.getCheckedItemPosition();
		if (position > -1) {
			File audioFile = adapter.getReading(position).getFile();
			audioFile.delete();
			adapter.notifyDataSetChanged();
			buttonEnabler.setButtonEnabled(btnAudio, false);
			buttonEnabler.setButtonEnabled(btnPlay, true);
			buttonEnabler.setButtonEnabled(btnDelete, true);
		}
		dialog.dismiss();
	}

	private void showFileDeleteConfirm(ListView listView, ReadingAdapter samplesAdapter, Button objectAudioBtn, Button playBtn, Button deleteBtn, View v) {
		Dialog dialog = createYesNoDialog(activity, R.string.audio_delete, R.drawable.ic_warning, R.string.audio_delete_confirm);
		Button noBtn = dialog.findViewById(R.id.btn_no);
		Button yesBtn = dialog.findViewById(R.id.btn_yes);
		noBtn.setOnClickListener(view -> dialog.dismiss());
		yesBtn.setOnClickListener(view -> deleteSelectedFile(listView, samplesAdapter, objectAudioBtn, playBtn, deleteBtn, dialog, view));
		dialog.show();
	}

	/**
	 * The sample is removed from the in-memory group and from the list only when the store reports
	 * success for that file, object and sample label; otherwise the list is left as it was. The
	 * confirm dialog closes either way.
	 */
	private void deleteTestRecord(ListView fileList, ReadingAdapter adapter, Document2 document, Dialog dialog, View v) {
		int position = fileList.getCheckedItemPosition();
		if (position > -1) {
			final String sampleName = adapter.getReading(position).getLabel();
			if (dataStore.removeReading(document.getOutputFile(), document.getGroupName(), sampleName)) {
				document.getGroup().removeSample(sampleName);
				fileList.setItemChecked(-1, true);
				adapter.notifyDataSetChanged();
			}
		}
		dialog.dismiss();
	}

	private void showTestDeleteConfirm(ListView listView, ReadingAdapter samplesAdapter, Document2 document, View v) {
		Dialog dialog = createYesNoDialog(activity, R.string.test_delete, R.drawable.ic_warning, R.string.test_delete_confirm);
		Button noBtn = dialog.findViewById(R.id.btn_no);
		Button yesBtn = dialog.findViewById(R.id.btn_yes);
		noBtn.setOnClickListener(view -> dialog.dismiss());
		yesBtn.setOnClickListener(view -> deleteTestRecord(listView, samplesAdapter, document, dialog, view));
		dialog.show();
	}

	/**
	 * Closes the open test through the listener, then clears the check and both selections. The
	 * empty selectedFile disables load, delete and email, and the empty selectedSite makes
	 * update() show load instead of close.
	 */
	private void closeCurrentFile(ListView listView, TestFileAdapter fileAdapter, View v) {
		callbacks.closeTest();
		listView.setItemChecked(-1, true);
		fileAdapter.setSelectedPosition(-1);
		fileAdapter.notifyDataSetChanged();
		selectedFile.setText("");
		selectionToggle.setEnabled(false);
		selectedSite.setText("");
	}

	/**
	 * Site, object and operator go to showDetails in that order; an empty site or object name keeps
	 * the dialog open.
	 */
	private void saveTestSetup(Spinner fixedSitesSpinner, Spinner operatorsSpinner, TextView objectName, Dialog dialog, View view) {

		final String site = String.valueOf(fixedSitesSpinner.getSelectedItem());
		final String operator = String.valueOf(operatorsSpinner.getSelectedItem());
		final String obj = objectName.getText().toString();
		if (!site.equals("") && !obj.equals("")) {
			callbacks.showDetails(site, obj, operator);
			dialog.dismiss();
		}
	}

	/**
	 * Spinner position 0 enables the reading and 1 disables it, matching the selection made from
	 * isEnabled() in showEquipmentDetails; any other position leaves it unchanged. The reading
	 * then goes to onTestSelected and the equipment dialog closes.
	 */
	private void applyEnableSetting(Spinner spinner, Reading reading, View view) {
		switch (spinner.getSelectedItemPosition()) {
			case 0: {
				reading.setEnabled(true);
				break;
			}
			case 1: {
				reading.setEnabled(false);
				break;
			}
		}
		callbacks.onTestSelected(reading);
		equipmentDialog.dismiss();
	}

	/**
	 * Applies the site editor's fields to the document, stores them with updateTest and reopens
	 * the test details. Extension and email are looked up only when the chosen operator differs
	 * from the document's, so keeping the same operator keeps the document's values. The site name
	 * is not taken, because the editor shows it read-only.
	 */
	private void saveSiteEdits(Spinner operatorSpinner, Document2 document, TextView contact, TextView address, TextView city, TextView state, TextView zip, TextView phone, TextView fax, Dialog dialog, View view) {
		final String operator = String.valueOf(operatorSpinner.getSelectedItem());
		if (!operator.equals(document.getOperatorName())) {
			String[] res = dataStore.getOperator(operator);
			document.setOperatorName(operator);
			// The getOperator result is read as extension at index 0 and email at index 1, the
			// same order showOperatorDetails uses.
			document.setOperatorExtension(res[0]);
			document.setOperatorEmail(res[1]);
		}
		document.setSiteContact(contact.getText().toString());
		document.setSiteAddress(address.getText().toString());
		document.setSiteCity(city.getText().toString());
		document.setSiteState(state.getText().toString());
		document.setSiteZip(zip.getText().toString());
		document.setSitePhone(phone.getText().toString());
		document.setSiteFax(fax.getText().toString());
		dataStore.updateTest(document);
		showTestDetails(document);
		dialog.dismiss();
	}

	/**
	 * Tab indexes follow the addTab order in showTabs: files, sites, operators, company. Each
	 * switch refills that tab from the store, so a tab shows current data whenever it is opened.
	 * The tab tag is not used.
	 */
	private void onTabChanged(TabHost tabHost, Document2 document, String tag) {
		int pos = tabHost.getCurrentTab();
		switch (pos) {
			case 0: {
				showSavedFiles(document);
				break;
			}
			case 1: {
				showSitesList(document);
				break;
			}
			case 2: {
				showOperatorsList(document);
				break;
			}
			case 3: {
				showCompanyInfo();
				break;
			}
		}
	}

	/**
	 * An empty name keeps the dialog open. Otherwise the text goes to the listener as the
	 * object name.
	 */
	private void saveFileName(TextView sampleName, Dialog dialog, View view) {
		final String sampleText = sampleName.getText().toString();
		if (!sampleText.equals("")) {
			callbacks.setObjectName(sampleText);
			dialog.dismiss();
		}
	}

	/**
	 * The trailing View parameter lets this method serve as a click handler. Here it is also given
	 * the company fields.
	 */
	private static void clearFields(TextView txtCompany, TextView txtAddress, TextView txtCity, TextView txtState, TextView txtZip, TextView txtPhone, TextView txtFax, View v) {
		// Only the fields are cleared; the stored company record changes when Save is pressed.
		txtCompany.setText("");
		txtAddress.setText("");
		txtCity.setText("");
		txtState.setText("");
		txtZip.setText("");
		txtPhone.setText("");
		txtFax.setText("");
	}

	/**
	 * An empty site name keeps the dialog open with no message, and a name the store already has
	 * shows a warning over it. On success choice 0 returns to the sites tab, and any other choice
	 * goes on to the test setup with the files tab as its cancel target, matching where
	 * showNewSiteDialog was opened from.
	 */
	private void saveNewSite(TextView txtSite, TextView txtContact, TextView txtAddress, TextView txtCity, TextView txtState, TextView txtZip, TextView txtPhone, TextView txtFax, int choice, Document2 document, Dialog dialog, View v) {

		String siteName = txtSite.getText().toString();
		if (!"".equals(siteName)) {
			if (dataStore.hasTestSite(siteName)) {
				showWarning(R.string.site_name_alredy_exists);
			} else {
				dataStore.addTestSite(
						txtSite.getText().toString(),
						txtContact.getText().toString(),
						txtAddress.getText().toString(),
						txtCity.getText().toString(),
						txtState.getText().toString(),
						txtZip.getText().toString(),
						txtPhone.getText().toString(),
						txtFax.getText().toString()
				);
				if (choice == 0) {
					showTabs(1, document);
				} else {
					showTestSetup(true, document);
				}
				dialog.dismiss();
			}
		}
	}

	/**
	 * Same checks as saveNewSite: an empty name does nothing and a duplicate shows a warning;
	 * otherwise the operator is stored and the manager reopens on the operators tab.
	 */
	private void saveNewOperator(TextView txtOperator, TextView txtExtension, TextView txtEmail, Document2 document, Dialog dialog, View v) {
		final String text = txtOperator.getText().toString();
		if (!"".equals(text)) {
			if (dataStore.hasOperator(text)) {
				showWarning(R.string.operator_name_alredy_exists);
			} else {
				dataStore.addOperator(text, txtExtension.getText().toString(), txtEmail.getText().toString());
				showTabs(2, document);
				dialog.dismiss();
			}
		}
	}

	/**
	 * Adds a new object: the document gets a group with the typed name, which is stored and then
	 * shown in a fresh test details dialog. A name already used in the document's output file
	 * raises a warning and keeps the dialog open.
	 */
	private void renameObject(TextView sampleName, Document2 document, Dialog dialog, View v) {
		final String sampleText = sampleName.getText().toString();
		if (!sampleText.equals("")) {
			if (dataStore.hasObject(document.getOutputFile(), sampleText)) {
				showWarning(R.string.object_name_alredy_exists);
			} else {
				document.createGroup(sampleText);
				dataStore.addObject(document);
				showTestDetails(document);
				dialog.dismiss();
			}
		}
	}

	/**
	 * Rewrites the site by removing the record stored under siteName and adding one from the
	 * fields. The name field is read-only in showSiteEditDialog, so the record keeps its name. An
	 * empty name does nothing.
	 */
	private void updateSite(TextView txtSite, String siteName, TextView txtContact, TextView txtAddress, TextView txtCity, TextView txtState, TextView txtZip, TextView txtPhone, TextView txtFax, Document2 document, Dialog dialog, View v) {
		if (!"".equals(txtSite.getText().toString())) {

			dataStore.removeTestSite(siteName);
			dataStore.addTestSite(
					txtSite.getText().toString(),
					txtContact.getText().toString(),
					txtAddress.getText().toString(),
					txtCity.getText().toString(),
					txtState.getText().toString(),
					txtZip.getText().toString(),
					txtPhone.getText().toString(),
					txtFax.getText().toString()
			);
			showTabs(1, document);
			dialog.dismiss();
		}
	}

	/**
	 * Updates or renames an operator by removing the old name and adding the typed one with its
	 * extension and email. An empty new name keeps the dialog open.
	 */
	private void updateOperator(TextView txtOperator, String oldName, TextView txtExtension, TextView txtEmail, Document2 document, Dialog dialog, View v) {
		final String newName = txtOperator.getText().toString();
		if (!newName.equals("")) {
			dataStore.removeOperator(oldName);
			dataStore.addOperator(newName, txtExtension.getText().toString(), txtEmail.getText().toString());
			showTabs(2, document);
			dialog.dismiss();
		}
	}


	private void openTimePicker(Reading reading, View v) {
		showTimePicker(reading);
	}

	/**
	 * Cancel path of the equipment dialog: puts back the date held when the dialog opened, undoing
	 * any picker changes. The pickers store new Date objects from Calendar.getTime, so they leave
	 * the held one unchanged.
	 */
	private void saveDateAndDismiss(Reading reading, Date date, View view) {
		reading.setDate(date);
		equipmentDialog.dismiss();
	}

	/**
	 * The time is taken from the reading's date, which the time picker keeps, so a 12-hour time
	 * text does not lose the afternoon. Seconds keep their current value from
	 * Calendar.getInstance().
	 */
	private void onDatePicked(Reading reading, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Keeps the time shown in the dialog and applies the picked date.
		if (equipmentDialog != null) {
			TextView text_date = (TextView) equipmentDialog.findViewById(R.id.tv_date);
			Calendar held = Calendar.getInstance();
			held.setTime(reading.getDate());
			int hour = held.get(Calendar.HOUR_OF_DAY);
			int minutes = held.get(Calendar.MINUTE);

			Calendar c = Calendar.getInstance();
			// Calendar months are zero-based, as the picker delivers them, so monthOfYear goes in
			// unchanged; for example 5 is June.
			c.set(year, monthOfYear, dayOfMonth, hour, minutes);
			reading.setDate(c.getTime());

			text_date.setText(ValueFormat.formatDate(reading.getFirstIndex(), reading.getDate()));
		}
	}

	/**
	 * Keeps the reading's day and replaces hour and minute, with seconds set to 0. For example a
	 * reading at 09:41:37 picked as 14:05 becomes 14:05:00 on the same day. The label is formatted
	 * with reading.getLastIndex(), as in showEquipmentDetails.
	 */
	private void onTimePicked(Reading reading, TimePicker view, int hourOfDay, int minute) {
		if (equipmentDialog != null) {
			TextView texttime = equipmentDialog.findViewById(R.id.tv_time);
			Calendar c = Calendar.getInstance();
			c.setTime(reading.getDate());
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.SECOND, 0);
			reading.setDate(c.getTime());
			texttime.setText(ValueFormat.formatTime(reading.getLastIndex(), reading.getDate()));
		}
	}

	/**
	 * Close and cancel path of showSiteEditDialog: nothing is saved and the manager reopens on the
	 * sites tab.
	 */
	private void saveAndDismiss(Document2 document, Dialog dialog, View v) {
		showTabs(1, document);
		dialog.dismiss();
	}

	/**
	 * Edit button of the test details dialog. With no selected object it does nothing. Otherwise
	 * it reloads the object from the store by name and opens it with no sample preselected, while
	 * the test details dialog stays open underneath.
	 */
	private void prepareFile(Document2 document, View v) {
		if (document.getGroup() != null) {
			document.setGroup(dataStore.loadObject(document, document.getGroupName()));
			showObjectDetails(document, (File) null);
		}
	}

	/**
	 * Saves the edited text as the output file's comments and returns to the test details dialog.
	 */
	private void renameFile(Document2 document, EditText edit, Dialog dialog, View view) {
		dataStore.setComments(document.getOutputFile(), edit.getText().toString());
		showTestDetails(document);
		dialog.dismiss();
	}

	/**
	 * Tapping an object row sets a group with that name on the document; its stored samples are
	 * loaded later through loadObject by prepareFile or onTestDetailsClosed. The dialog switches
	 * to the object-selected state: hint hidden, cancel reading the ready-to-measure text, delete
	 * and edit enabled.
	 */
	private static void onTestSelected(Document2 document, TextView lblObs, Button btnCancel, Button btnDelete, Button btnEdit, AdapterView<?> a, View v, int i, long l) {
		document.createGroup(((TextView) v).getText().toString());
		lblObs.setVisibility(View.GONE);
		btnCancel.setText(R.string.ready_measure);
		btnDelete.setEnabled(true);
		btnEdit.setEnabled(true);
	}

	/**
	 * Reopens the object dialog after the photo view closes, passing on the File that was given to
	 * showObjectDetails so that row can be checked again.
	 */
	private void onFileDismissed(Document2 document, File file, DialogInterface dialog) {
		showObjectDetails(document, file);
	}

	/**
	 * Opens the photo through the listener and closes the object dialog. The dismiss listener
	 * rebuilds the object dialog afterwards, so the user comes back to it.
	 */
	private void playFile(Document2 document, File file, File photoFile, Dialog dialog, View v) {
		DialogInterface.OnDismissListener onDismissListener = dialog1 -> onFileDismissed(document, file, dialog1);
		callbacks.showFileDialog(photoFile, onDismissListener);
		dialog.dismiss();
	}

	/**
	 * The audio delete button is enabled only when the tapped sample's file exists on disk; play
	 * and delete are enabled for any tapped row.
	 */
	private void onFileSelected(ReadingAdapter samplesAdapter, Button objectAudioBtn, Button playBtn, Button deleteBtn, AdapterView<?> a, View v, int i, long l) {
		if (samplesAdapter.getReading(i).getFile().exists()) {
			buttonEnabler.setButtonEnabled(objectAudioBtn, true);
		} else {
			buttonEnabler.setButtonEnabled(objectAudioBtn, false);
		}
		buttonEnabler.setButtonEnabled(playBtn, true);
		buttonEnabler.setButtonEnabled(deleteBtn, true);
	}

	/**
	 * Loads the tapped file's details into the adapter, marks its row and puts its name in
	 * selectedFile, which enables the file buttons and picks load or close through update().
	 */
	private void onSiteSelected(TestFileAdapter fileAdapter, AdapterView<?> a, View v, int pos, long l) {
		final String sName = ((TestFile) a.getItemAtPosition(pos)).getFileName();
		fileAdapter.setDetails(dataStore.getTestDetails(sName));
		fileAdapter.setSelectedPosition(pos);
		fileAdapter.notifyDataSetChanged();
		selectedFile.setText(((TestFile) a.getItemAtPosition(pos)).getFileName());
	}

	/**
	 * Deletes the selected test file's data, removes its row and tells the listener. The list is
	 * then reselected on the open file: if another file was deleted, the open file's row is found
	 * by name and checked again; if the open file itself was deleted, both selections are cleared.
	 */
	private void deleteSelectedSite(TestFileAdapter fileAdapter, ListView lvSites, Dialog dialogChild, View v) {
		final String site = fileAdapter.getSelectedSite().getFileName();
		dataStore.deleteTestData(site);
		// The position is read before setSelectedPosition(-1) resets it, because removeSite needs
		// the old value.
		int pos = fileAdapter.getSelectedPosition();
		lvSites.setItemChecked(-1, true);
		fileAdapter.setSelectedPosition(-1);
		fileAdapter.removeSite(pos);
		fileAdapter.notifyDataSetChanged();
		callbacks.onTestDeleted(site);
		if (!selectedSite.getText().equals(site)) {
			// With no open file selectedSite is empty, no row matches, selPos stays -1 and
			// selectedFile becomes empty, so the list ends unchecked.
			int selPos = -1;
			for (int i = 0; i < fileAdapter.getCount(); i++) {
				if (fileAdapter.getSite(i).getFileName().equals(selectedSite.getText())) {
					selPos = i;
					break;
				}
			}
			fileAdapter.setDetails(dataStore.getTestDetails(selectedSite.getText()));
			fileAdapter.setSelectedPosition(selPos);
			lvSites.setItemChecked(selPos, true);
			lvSites.smoothScrollToPosition(selPos);
			fileAdapter.notifyDataSetChanged();
			// selectedFile is set to the open file, so update() shows the close button for it.
			selectedFile.setText(selectedSite.getText());
		} else {
			selectedSite.setText("");
			selectedFile.setText("");
		}
		dialogChild.dismiss();

	}

	/**
	 * Opening a file requires a selection. selectedSite is updated after the test is opened, which moves
	 * the button to its "close" state through update().
	 */
	private void confirmSiteChoice(TestFileAdapter fileAdapter, View v) {
		if (!selectedFile.getText().equals("")) {
			callbacks.openTest(fileAdapter.getSelectedSite().getFileName());
			selectedSite.setText(fileAdapter.getSelectedSite().getFileName());
			tabDialog.dismiss();
		}
	}

	private void showFileDeleteDialog(TestFileAdapter fileAdapter, ListView lvSites, View v) {
		Dialog dialog = createYesNoDialog(activity, R.string.file_delete, R.drawable.ic_warning, R.string.file_delete_confirm);
		Button btnNo = dialog.findViewById(R.id.btn_no);
		Button btnYes = dialog.findViewById(R.id.btn_yes);
		btnNo.setOnClickListener(view -> dialog.dismiss());
		btnYes.setOnClickListener(view -> deleteSelectedSite(fileAdapter, lvSites, dialog, view));
		dialog.show();
	}

	/**
	 * Saves the edited fields as updateOperator does, then marks the typed name as the default
	 * operator.
	 */
	private void saveOperatorDefault(String name, TextView txtOperator, TextView txtExtension, TextView txtEmail, Document2 document, Dialog dialog, View view) {
		dataStore.removeOperator(name);
		dataStore.addOperator(txtOperator.getText().toString(), txtExtension.getText().toString(), txtEmail.getText().toString());
		dataStore.setDefaultOperator(txtOperator.getText().toString());
		showTabs(2, document);
		dialog.dismiss();
	}

	/**
	 * Edit dialog for a stored operator, opened after the manager is dismissed. The fields start
	 * from getOperator, with extension at index 0 and email at index 1. Close returns to the
	 * operators tab, delete asks first, and default and save both rewrite the record under the
	 * typed name.
	 */
	private void showOperatorDetails(String operatorName, Document2 theDocument) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_operator_details);

		if(dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.operator);
		((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_operator);

		TextView txtOperator = dialog.findViewById(R.id.txt_operator);
		TextView txtExtension = dialog.findViewById(R.id.txt_extension);
		TextView txtEmail = dialog.findViewById(R.id.txt_email);
		String[] values = dataStore.getOperator(operatorName);
		txtOperator.setText(operatorName);
		txtExtension.setText(values[0]);
		txtEmail.setText(values[1]);

		dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> onOperatorDetailsClosed(theDocument, dialog, view));

		Button btnDelete = dialog.findViewById(R.id.btn_operator_delete);
		btnDelete.setOnClickListener(view -> showOperatorDeleteConfirm(operatorName, theDocument, dialog, view));

		Button btnDefault = dialog.findViewById(R.id.btn_operator_default);
		btnDefault.setOnClickListener(view -> saveOperatorDefault(operatorName, txtOperator, txtExtension, txtEmail, theDocument, dialog, view));

		Button btnSave = dialog.findViewById(R.id.btn_operator_save);
		btnSave.setOnClickListener(view -> updateOperator(txtOperator, operatorName, txtExtension, txtEmail, theDocument, dialog, view));

		dialog.show();
	}

	private void onOperatorDetailsClosed(Document2 document, Dialog dialog, View view) {
		showTabs(2, document);
		dialog.dismiss();
	}

	/**
	 * If the operator being deleted is the default, the default is cleared first so it does not
	 * name a removed operator. Both the details dialog and the confirm dialog close, and the
	 * manager reopens on the operators tab.
	 */
	private void deleteOperatorConfirmed(String name, Document2 theDocument, Dialog dialog, Dialog dialogChild, View view) {
		if (dataStore.getDefaultOperator().equals(name)) {
			dataStore.setDefaultOperator("");
		}
		dataStore.removeOperator(name);
		showTabs(2, theDocument);
		dialog.dismiss();
		dialogChild.dismiss();
	}

	private void showOperatorDeleteConfirm(String name, Document2 theDocument, Dialog dialog, View v) {
		/*
		 * This method displays the warning message if the user has pressed the delete button
		 * on the operator details screen.
		 */
		final Dialog dialogChild = new Dialog(activity);
		dialogChild.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogChild.setCanceledOnTouchOutside(false);
		dialogChild.setContentView(R.layout.dialog_yes_no);

		if(dialogChild.getWindow() != null) dialogChild.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		((TextView) dialogChild.findViewById(R.id.dlg_title)).setText(R.string.operator_delete);
		((ImageView) dialogChild.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
		((TextView) dialogChild.findViewById(R.id.message)).setText(R.string.operator_delete_confirm);

		// No and the corner close button close only this confirm dialog, leaving the details
		// dialog open.
		dialogChild.findViewById(R.id.btn_no).setOnClickListener(view -> closeDialog(dialogChild, view));
		dialogChild.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> closeDialog(dialogChild, view));

		Button btnYes = dialogChild.findViewById(R.id.btn_yes);
		btnYes.setOnClickListener(view -> deleteOperatorConfirmed(name, theDocument, dialog, dialogChild, view));

		dialogChild.show();
	}

	/**
	 * On the sites tab selectedFile holds the site name, and that name is removed from the store.
	 * The row goes by its checked position from the same list the adapter shows, before the check
	 * is cleared. Clearing selectedFile then disables site delete and edit through update().
	 */
	private void deleteSiteFromList(List sites, ListView lvSites, ArrayAdapter adapter, Dialog dialog, View v) {
		dataStore.removeTestSite(selectedFile.getText());
		sites.remove(lvSites.getCheckedItemPosition());
		lvSites.setItemChecked(-1, true);
		adapter.notifyDataSetChanged();
		selectedFile.setText("");
		dialog.dismiss();
	}

	/**
	 * Asks only while a site is selected; with nothing selected the button does nothing.
	 */
	private void showSiteDeleteConfirm(List sites, ListView lvSites, ArrayAdapter adapter, View v) {
		if (!selectedFile.getText().equals("")) {
			Dialog dialog = createYesNoDialog(activity, R.string.site_delete, R.drawable.ic_warning, R.string.site_delete_confirm);
			Button noBtn = dialog.findViewById(R.id.btn_no);
			Button yesBtn = dialog.findViewById(R.id.btn_yes);
			noBtn.setOnClickListener(view -> dialog.dismiss());
			yesBtn.setOnClickListener(view -> deleteSiteFromList(sites, lvSites, adapter, dialog, view));
			dialog.show();
		}
	}

	/**
	 * Like createThemedDialog but with the default dialog theme at its natural size and a
	 * transparent window background, so the layout's own shape shows.
	 */
	private Dialog createPlainDialog(Activity activity, int layout, int titleId, int iconId) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(layout);
		if (dialog.getWindow() != null)
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		((TextView) dialog.findViewById(R.id.dlg_title)).setText(titleId);
		((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(iconId);
		return dialog;
	}

	/**
	 * Fills the company tab from getCompanyDetails, read as company, address, city, state, zip,
	 * phone and fax at indexes 0 to 6. A null result leaves the fields as they are.
	 */
	private void showCompanyInfo() {
		String[] company = dataStore.getCompanyDetails();
		TextView txtCompany = tabDialog.findViewById(R.id.txt_company);
		TextView txtAddress = tabDialog.findViewById(R.id.txt_address);
		TextView txtCity = tabDialog.findViewById(R.id.txt_city);
		TextView txtState = tabDialog.findViewById(R.id.txt_state);
		TextView txtZip = tabDialog.findViewById(R.id.txt_zip);
		TextView txtPhone = tabDialog.findViewById(R.id.txt_phone);
		TextView txtFax = tabDialog.findViewById(R.id.txt_fax);
		Button btnSave = tabDialog.findViewById(R.id.btn_firm_save);
		Button btnClean = tabDialog.findViewById(R.id.btn_firm_clean);
		if (company != null) {
			txtCompany.setText(company[0]);
			txtAddress.setText(company[1]);
			txtCity.setText(company[2]);
			txtState.setText(company[3]);
			txtZip.setText(company[4]);
			txtPhone.setText(company[5]);
			txtFax.setText(company[6]);
		}
		// Save stores all seven fields and closes the whole manager; clean only empties the
		// fields.
		btnSave.setOnClickListener(v -> saveCompany(txtCompany, txtAddress, txtCity, txtState, txtZip, txtPhone, txtFax, v));
		btnClean.setOnClickListener(v -> clearFields(txtCompany, txtAddress, txtCity, txtState, txtZip, txtPhone, txtFax, v));
	}

	/**
	 * Asks the listener for a report on the selected file; with no selection nothing happens.
	 */
	private void emailSelectedFile(View v) {
		if (!selectedFile.getText().equals("")) {
			callbacks.createReport(selectedFile.getText());
		}
	}

	/**
	 * Sites-tab row click: the row text is the site name, put in selectedFile so update() enables
	 * site delete and edit.
	 */
	private void onSavedFileSelected(AdapterView<?> a, View v, int i, long l) {
		String site = ((TextView) v).getText().toString();
		selectedFile.setText(site);
	}

	/**
	 * Writes the seven company fields in the same order showCompanyInfo reads them.
	 */
	private void saveCompany(TextView txtCompany, TextView txtAddress, TextView txtCity, TextView txtState, TextView txtZip, TextView txtPhone, TextView txtFax, View v) {
		dataStore.updateCompany(
				txtCompany.getText().toString(),
				txtAddress.getText().toString(),
				txtCity.getText().toString(),
				txtState.getText().toString(),
				txtZip.getText().toString(),
				txtPhone.getText().toString(),
				txtFax.getText().toString()
		);
		tabDialog.dismiss();
	}

	private void onDateClick(Reading reading, View v) {
		showDatePicker(reading);
	}

	/**
	 * Fills the files tab. The selections are reset first so the buttons start disabled, then the
	 * open file, if there is one, is preselected and recorded as both selected and open.
	 */
	private void showSavedFiles(Document2 document) {
		ListView listView = tabDialog.findViewById(R.id.list_savedfiles);
		Button btnLoad = tabDialog.findViewById(R.id.btn_load);
		Button btnClose = tabDialog.findViewById(R.id.btn_close);
		Button btnDelete = tabDialog.findViewById(R.id.btn_delete);
		Button btnNew = tabDialog.findViewById(R.id.btn_new);
		Button btnEmail = tabDialog.findViewById(R.id.btn_email);
		selectedFile.setTextAlways("");
		selectionToggle.forceEnabled(false);
		// A new adapter over listTests() is built each time the tab is shown, so the rows match
		// the store.
		TestFileAdapter fileAdapter = new TestFileAdapter(activity, dataStore.listTests());
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(fileAdapter);
		listView.setOnItemClickListener((a, v, pos, l) -> onSiteSelected(fileAdapter, a, v, pos, l));
		// Pre-selects the currently open file. If its name is missing from the list, selPos is -1
		// and the list is left unchecked with no file selected.
		if (document.getInputFile() != null) {
			String name = document.getInputFile().getName();
			int selPos = -1;
			for (int i = 0; i < fileAdapter.getCount(); i++) {
				if (fileAdapter.getSite(i).getFileName().equals(name)) {
					selPos = i;
					break;
				}
			}
			fileAdapter.setDetails(dataStore.getTestDetails(name));
			fileAdapter.setSelectedPosition(selPos);
			listView.setItemChecked(selPos, true);
			listView.smoothScrollToPosition(selPos);
			fileAdapter.notifyDataSetChanged();
			if (selPos > -1) {
				selectedFile.setText(((TestFile) listView.getItemAtPosition(selPos)).getFileName());
				// Setting selectedSite last matters: its update shows the close button, whatever
				// the earlier selectedFile update chose from the previous selectedSite value.
				selectedSite.setText(selectedFile.getText());
			}
		}
		btnLoad.setOnClickListener(v -> confirmSiteChoice(fileAdapter, v));
		btnClose.setOnClickListener(v -> closeCurrentFile(listView, fileAdapter, v));
		btnEmail.setOnClickListener(v -> emailSelectedFile(v));
		btnDelete.setOnClickListener(v -> showFileDeleteDialog(fileAdapter, listView, v));
		btnNew.setOnClickListener(v -> startNewTest(document, v));
	}

	/**
	 * Edits a stored site from the sites tab. The name field is made read-only (no key listener,
	 * not clickable, disabled, dimmed), so updateSite rewrites the record under the same name.
	 */
	private void showSiteEditDialog(String site, Document2 theDocument) {
		final Dialog dialog = new Dialog(activity, R.style.MyThemeCompat);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_site);

		if(dialog.getWindow() != null) {
			dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.site_edit);
		((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_edit);

		TextView lblRequired = (TextView) dialog.findViewById(R.id.lbl_required);
		TextView txtSite = dialog.findViewById(R.id.txt_site);
		TextView txtContact = dialog.findViewById(R.id.txt_site_contact);
		TextView txtAddress = dialog.findViewById(R.id.txt_site_address);
		TextView txtCity = dialog.findViewById(R.id.txt_site_city);
		TextView txtState = dialog.findViewById(R.id.txt_site_state);
		TextView txtZip = dialog.findViewById(R.id.txt_site_zip);
		TextView txtPhone = dialog.findViewById(R.id.txt_site_phone);
		TextView txtFax = dialog.findViewById(R.id.txt_site_fax);

		lblRequired.setVisibility(View.GONE);

		txtSite.setKeyListener(null);
		txtSite.setClickable(false);
		txtSite.setEnabled(false);
		txtSite.setTextColor(0x66ffffff);

		// getTestSiteDetails is read as contact, address, city, state, zip, phone and fax at
		// indexes 0 to 6.
		String[] site_details = dataStore.getTestSiteDetails(site);
		txtSite.setText(site);
		txtContact.setText(site_details[0]);
		txtAddress.setText(site_details[1]);
		txtCity.setText(site_details[2]);
		txtState.setText(site_details[3]);
		txtZip.setText(site_details[4]);
		txtPhone.setText(site_details[5]);
		txtFax.setText(site_details[6]);

		View.OnClickListener onDoneEdit = view -> saveAndDismiss(theDocument, dialog, view);
		dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(onDoneEdit);
		dialog.findViewById(R.id.btn_site_cancel).setOnClickListener(onDoneEdit);

		Button btnSave = dialog.findViewById(R.id.btn_site_save);
		btnSave.setOnClickListener(v -> updateSite(txtSite, site, txtContact, txtAddress, txtCity, txtState, txtZip, txtPhone, txtFax, theDocument, dialog, v));
		dialog.show();
	}

	/**
	 * Confirmation dialog with title, icon and message set. The caller attaches listeners for yes,
	 * no and, where wanted, the corner close button, then calls show().
	 */
	private Dialog createYesNoDialog(Activity activity, int titleId, int iconId, int messageId) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_yes_no);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		((TextView) dialog.findViewById(R.id.dlg_title)).setText(titleId);
		((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(iconId);
		((TextView) dialog.findViewById(R.id.message)).setText(messageId);
		return dialog;
	}

	private static void closeDialog(Dialog dialog, View v) {
		dialog.dismiss();
	}

	private void closeManager(View v) {
		tabDialog.dismiss();
	}

	/**
	 * Opens the system time picker at the reading's hour and minute; the chosen time reaches
	 * onTimePicked.
	 */
	public void showTimePicker(final Reading reading) {
		TimePickerDialog.OnTimeSetListener onTimeSet = (view, hourOfDay, minute) -> onTimePicked(reading, view, hourOfDay, minute);
		// get calendar
		Calendar cal = new GregorianCalendar();
		cal.setTime(reading.getDate());
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);

		// setup
		boolean is24h = reading.getLastIndex() == 4;
		TimePickerDialog devicetimepickerdialog = new TimePickerDialog(activity, onTimeSet, hour, minute, is24h);
		devicetimepickerdialog.show();
	}

	/**
	 * Fills the sites tab with the site names sorted in place, or an empty list when the store
	 * returns none. The same list object backs the adapter and is handed to the delete path, so
	 * removing from it and notifying the adapter keeps the rows in step.
	 */
	private void showSitesList(Document2 document) {

		ListView listView = tabDialog.findViewById(R.id.list_sites);
		Button btnNew = tabDialog.findViewById(R.id.btn_sites_new);
		final Button btnDelete = tabDialog.findViewById(R.id.btn_site_delete);
		final Button btnEdit = tabDialog.findViewById(R.id.btn_sites_edit);
		// Clears the selection so site delete and edit start disabled through update().
		selectedFile.setTextAlways("");
		List<String> sites;
		if (dataStore.getTestSiteNames() != null) {
			sites = dataStore.getTestSiteNames();
			Collections.sort(sites);
		} else {
			sites = new ArrayList<>();
		}
		final ArrayAdapter<String> siteAdapter = new ArrayAdapter<>(activity, R.layout.simple_list_item, R.id.text1, sites);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(siteAdapter);
		listView.setOnItemClickListener((a, v, pos, l) -> onSavedFileSelected(a, v, pos, l));

		btnNew.setOnClickListener(v -> selectNewSite(document, v));

		btnEdit.setOnClickListener(v -> editSelectedSite(document, v));

		btnDelete.setOnClickListener(v -> showSiteDeleteConfirm(sites, listView, siteAdapter, v));
	}

	private void onNewOperatorClosed(Document2 document, Dialog dialog, View view) {
		showTabs(2, document);
		dialog.dismiss();
	}

	/**
	 * The manager is dismissed while the new operator dialog is open; closing or saving that
	 * dialog reopens the manager on the operators tab.
	 */
	private void openOperatorDialog(Document2 document, View view) {
		showNewOperatorDialog(document);
		tabDialog.dismiss();
	}

	/**
	 * Opens the details of the selected operator, then clears the selection. The edit button is
	 * enabled only while a name is selected, through update().
	 */
	private void applyOperator(Document2 document, View view) {
		showOperatorDetails(selectedOperator.getText(), document);
		selectedOperator.setText("");
		tabDialog.dismiss();
	}

	/**
	 * Fills the operators tab with sorted names. With none stored the list shows a single empty
	 * row; tapping it leaves selectedOperator empty and edit disabled.
	 */
	private void showOperatorsList(Document2 document) {
		ListView listOperators = tabDialog.findViewById(R.id.list_operator);
		Button btnNew = tabDialog.findViewById(R.id.btn_operator_new);
		final Button btnEdit = tabDialog.findViewById(R.id.btn_operator_edit);
		selectedOperator.setTextAlways("");
		String[] operators;
		if (dataStore.getOperatorNames() != null) {
			operators = dataStore.getOperatorNames();
			Arrays.sort(operators);
		} else {
			operators = new String[]{""};
		}
		final ArrayAdapter<String> operatorsAdapter = new ArrayAdapter<>(activity, R.layout.simple_list_item, R.id.text1, operators);
		listOperators.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listOperators.setAdapter(operatorsAdapter);
		listOperators.setOnItemClickListener((a, v, pos, l) -> onOperatorSelected(a, v, pos, l));

		btnNew.setOnClickListener(v -> openOperatorDialog(document, v));

		btnEdit.setOnClickListener(v -> applyOperator(document, v));
	}

	private void onCommentsClosed(Document2 document, Dialog dialog, View view) {
		showTestDetails(document);
		dialog.dismiss();
	}

	/**
	 * On the sites tab selectedFile holds the site name, and that site is opened for editing.
	 */
	private void editSelectedSite(Document2 document, View view) {
		showSiteEditDialog(selectedFile.getText(), document);
		tabDialog.dismiss();
	}

	private void onObjectDialogDone(Document2 theDocument, Dialog dialog, View view) {
		showTestDetails(theDocument);
		dialog.dismiss();
	}

	/**
	 * choice 0 makes the new-site dialog return to the sites tab, whether it is saved or
	 * cancelled.
	 */
	private void selectNewSite(Document2 document, View view) {
		selectedFile.setText("");
		tabDialog.dismiss();
		showNewSiteDialog(0, document);
	}

	/**
	 * New-object dialog opened from test details. Cancel and close go back to a fresh test details
	 * dialog, and save goes through renameObject.
	 */
	private void showObjectNewDialog(Document2 document) {
		Dialog dialog = createPlainDialog(activity, R.layout.dialog_object_new, R.string.object_new, R.drawable.ic_new);
		TextView txtObject = dialog.findViewById(R.id.txt_object_name);

		View.OnClickListener onDoneEdit = view -> onObjectDialogDone(document, dialog, view);
		dialog.findViewById(R.id.btn_object_cancel).setOnClickListener(onDoneEdit);
		dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(onDoneEdit);

		Button btnCreate = dialog.findViewById(R.id.btn_object_save);
		btnCreate.setOnClickListener(view -> renameObject(txtObject, document, dialog, view));

		dialog.show();
	}

	private void onSiteEditDone(Document2 document, Dialog dialog, View view) {
		showTestDetails(document);
		dialog.dismiss();
	}

	/**
	 * Edits the open test's site fields and operator, not the stored site record; save goes to
	 * saveSiteEdits. The site name is shown read-only.
	 */
	private void showSiteEditor(Document2 document) {

		Dialog dialog = createThemedDialog(activity, R.layout.dialog_site, R.string.site_edit, R.drawable.ic_edit);
		TextView lblOperation = dialog.findViewById(R.id.lbl_operator_sel);
		TextView lblRequired = dialog.findViewById(R.id.lbl_required);
		TextView txtSite = dialog.findViewById(R.id.txt_site);
		TextView txtContact = dialog.findViewById(R.id.txt_site_contact);
		TextView txtAddress = dialog.findViewById(R.id.txt_site_address);
		TextView txtCity = dialog.findViewById(R.id.txt_site_city);
		TextView txtState = dialog.findViewById(R.id.txt_site_state);
		TextView txtZip = dialog.findViewById(R.id.txt_site_zip);
		TextView txtPhone = dialog.findViewById(R.id.txt_site_phone);
		TextView txtFax = dialog.findViewById(R.id.txt_site_fax);
		Spinner spinner = dialog.findViewById(R.id.spinner_operator);
		
		String[] operators = dataStore.getOperatorNames();
		if (operators == null) {
			operators = new String[0];
		}
		// The spinner list is the stored operator names behind a leading empty entry. For example
		// names B and C give "", B, C. With no stored names but a document operator A the list
		// becomes "", A so the current operator can still be shown; with neither it is just "".
		String[] spinOperators = new String[operators.length + 1];
        if (operators.length == 0 && !document.getOperatorName().equals("")) {
            spinOperators = new String[2];
            spinOperators[1] = document.getOperatorName();
        } else {
            int i = 0;
            while (i < operators.length) {
                spinOperators[i + 1] = operators[i];
                i++;
            }
        }
        spinOperators[0] = "";
        final ArrayAdapter<String> operatorsAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, spinOperators);
		operatorsAdapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
		spinner.setAdapter(operatorsAdapter);
		spinner.setSelection(0);

		// Selects the entry equal to the document's operator. With no match the selection stays at
		// 0, the empty entry, which is also what an empty operator name matches.
		for(int i = 0; i < spinOperators.length; i++){
			if(document.getOperatorName().equals(spinOperators[i])) {
				spinner.setSelection(i);
			}
		}

		lblOperation.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.VISIBLE);
		lblRequired.setVisibility(View.GONE);

		txtSite.setKeyListener(null);
		txtSite.setClickable(false);
		txtSite.setEnabled(false);
		txtSite.setTextColor(0x66ffffff);

		txtSite.setText(document.getSiteName());
		txtContact.setText(document.getSiteContact());
		txtAddress.setText(document.getSiteAddress());
		txtCity.setText(document.getSiteCity());
		txtState.setText(document.getSiteState());
		txtZip.setText(document.getSiteZip());
		txtPhone.setText(document.getSitePhone());
		txtFax.setText(document.getSiteFax());

		View.OnClickListener onDoneEdit = view -> onSiteEditDone(document, dialog, view);
		dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(onDoneEdit);
		dialog.findViewById(R.id.btn_site_cancel).setOnClickListener(onDoneEdit);
		Button btnPlay = dialog.findViewById(R.id.btn_site_save);
		btnPlay.setOnClickListener(view -> saveSiteEdits(spinner, document, txtContact,
				txtAddress, txtCity, txtState, txtZip,
				txtPhone, txtFax, dialog, view));
		dialog.show();
	}

	/**
	 * Resets the document, then asks for a site first when none are stored, where choice 1 makes
	 * saveNewSite continue to the test setup; otherwise the test setup opens directly. The manager
	 * closes either way.
	 */
	private void startNewTest(Document2 document, View view) {
		document.reset();
		if (dataStore.getTestSiteNames().size() > 0) {
			showTestSetup(true, document);
		} else {
			showNewSiteDialog(1, document);
		}
		tabDialog.dismiss();
	}

	/**
	 * Edits the comments stored for the document's output file; save and cancel both return to the
	 * test details dialog.
	 */
	private void showCommentsDialog(Document2 document) {
		Dialog dialog = createThemedDialog(activity, R.layout.dialog_comments, R.string.comments, R.drawable.ic_edit);
		EditText txtComments = dialog.findViewById(R.id.txt_comments);
		txtComments.setText(dataStore.getComments(document.getOutputFile()));
		View.OnClickListener onClose = view -> onCommentsClosed(document, dialog, view);
		dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(onClose);
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(onClose);
		Button btnSave = dialog.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(view -> renameFile(document, txtComments, dialog, view));
		dialog.show();
	}

	private void openComments(Document2 document, Dialog dialog, View view) {
		showCommentsDialog(document);
		dialog.dismiss();
	}

	/**
	 * Reuses the operator details layout with empty fields for a new entry. Default and delete are
	 * hidden, and saving goes through saveNewOperator with its duplicate check.
	 */
	private void showNewOperatorDialog(Document2 document) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_operator_details);

		if(dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.operator);
		((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_operator);

		TextView txtOperator = dialog.findViewById(R.id.txt_operator);
		TextView txtExtension = dialog.findViewById(R.id.txt_extension);
		TextView txtEmail = dialog.findViewById(R.id.txt_email);

		dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> onNewOperatorClosed(document, dialog, view));
		((Button) dialog.findViewById(R.id.btn_operator_default)).setVisibility(View.GONE);
		((Button) dialog.findViewById(R.id.btn_operator_delete)).setVisibility(View.GONE);

		Button btnSave = dialog.findViewById(R.id.btn_operator_save);
		btnSave.setOnClickListener(view -> saveNewOperator(txtOperator, txtExtension, txtEmail, document, dialog, view));

		dialog.show();
	}

	/**
	 * With a selected object, reloads it from the store by name and tells the listener before
	 * closing; with no object the dialog just closes.
	 */
	private void onTestDetailsClosed(Document2 document, Dialog dialog, View view) {
		if (document.getGroup() != null) {
			document.setGroup(dataStore.loadObject(document, document.getGroupName()));
			callbacks.onObjectReloaded();
		}
		dialog.dismiss();
	}

	/**
	 * Closes both the equipment dialog and this confirm dialog after passing the erase request to
	 * the listener.
	 */
	private void onEraseMemoryConfirmed(Dialog dialog, View view) {
		callbacks.eraseMemory();
		equipmentDialog.dismiss();
		dialog.dismiss();
	}

	private void onEditRequested(Document2 theDocument, Dialog dialog, View view) {
		showObjectNewDialog(theDocument);
		dialog.dismiss();
	}

	private static void dismissAndClose(Dialog dialog, View view) {
		dialog.dismiss();
	}

	private void onEditTest(Document2 theDocument, Dialog dialog, View view) {
		showSiteEditor(theDocument);
		dialog.dismiss();
	}

	private static void dismissPopup(Dialog dialog, View view) {
		dialog.dismiss();
	}

	private static void dismissPopupCancel(Dialog dialog, View view) {
		dialog.dismiss();
	}

	/**
	 * Object-name prompt that checks nothing against the store, unlike showObjectNewDialog; a
	 * non-empty name goes to the listener and closes the dialog.
	 */
	void showNewObjectDialog() {
		Dialog dialog = createPlainDialog(activity, R.layout.dialog_object_new, R.string.object_new, R.drawable.ic_new);
		TextView txtObject = dialog.findViewById(R.id.txt_object_name);
		dialog.findViewById(R.id.btn_object_cancel).setOnClickListener(view -> dismissPopupCancel(dialog, view));
		dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> dismissPopup(dialog, view));
		Button btnCreate = dialog.findViewById(R.id.btn_object_save);
		btnCreate.setOnClickListener(view -> saveFileName(txtObject, dialog, view));
		dialog.show();
	}

	/**
	 * position picks the starting tab: 0 files, 1 sites, 2 operators, 3 company.
	 */
	void showTabs(int position, Document2 document) {
		tabDialog = new Dialog(activity);
		tabDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		tabDialog.setCanceledOnTouchOutside(false);
		tabDialog.setContentView(R.layout.dialog_tab);

		if(tabDialog.getWindow() != null) {
			tabDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			tabDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
			tabDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		TabHost host = tabDialog.findViewById(R.id.tabhost);
		host.setup();
		addTab(activity, R.id.dlg_savedfiles, R.string.files_manager, R.drawable.ic_manager_small, host);
		addTab(activity, R.id.dlg_sites, R.string.clients, R.drawable.ic_sites, host);
		addTab(activity, R.id.dlg_operator, R.string.operators, R.drawable.ic_operator, host);
		addTab(activity, R.id.dlg_comp, R.string.firm, R.drawable.ic_company, host);

		// The listener is set after the tabs are added, so adding them does not fill any tab.
		host.setOnTabChangedListener(tabId -> onTabChanged(host, document, tabId));
		Button btnClose = tabDialog.findViewById(R.id.btn_close_manager);
		btnClose.setOnClickListener(v -> closeManager(v));
		// The first addTab already made tab 0 current, and TabHost reports no change when the
		// requested tab is already current, so the files tab is filled here by hand; other
		// positions are filled through onTabChanged.
		if (position == 0) {
			showSavedFiles(document);
		}
		host.setCurrentTab(position);
		tabDialog.show();
	}

	@SuppressLint("SetTextI18n")
	public void showEquipmentDetails(Reading reading) {

		equipmentDialog = createPlainDialog(activity, R.layout.dialog_equipment_details2, R.string.equipment_details, R.drawable.ic_device);
		TextView text_date = equipmentDialog.findViewById(R.id.tv_date);
		TextView text_memory = equipmentDialog.findViewById(R.id.tv_memory);
		TextView text_time = equipmentDialog.findViewById(R.id.tv_time);
		Button btnSave = equipmentDialog.findViewById(R.id.bt_save);
		ImageButton btnDate = equipmentDialog.findViewById(R.id.bt_date);
		ImageButton btnTime = equipmentDialog.findViewById(R.id.bt_time);
		ImageButton btnMemory = equipmentDialog.findViewById(R.id.bt_memory);
		Spinner connectionSpinner = equipmentDialog.findViewById(R.id.sp_connection);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.enable_disable, android.R.layout.simple_list_item_activated_1);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		connectionSpinner.setAdapter(adapter);
		// Held so cancel can restore the date if the pickers changed it.
		Date savedDate = reading.getDate();
		text_memory.setText(reading.getValue() + " %");
		text_date.setText(ValueFormat.formatDate(reading.getFirstIndex(), reading.getDate()));
		text_time.setText(ValueFormat.formatTime(reading.getLastIndex(), reading.getDate()));
		// Position 0 is enable and 1 is disable, the mapping applyEnableSetting reads back.
		connectionSpinner.setSelection(reading.isEnabled() ? 0 : 1);
		btnDate.setOnClickListener(view -> onDateClick(reading, view));
		btnTime.setOnClickListener(view -> openTimePicker(reading, view));
		btnMemory.setOnClickListener(view -> showEraseMemoryConfirm(view));
		View.OnClickListener cancel = view -> saveDateAndDismiss(reading, savedDate, view);
		equipmentDialog.findViewById(R.id.bt_cancel).setOnClickListener(cancel);
		equipmentDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(cancel);
		btnSave.setOnClickListener(view -> applyEnableSetting(connectionSpinner, reading, view));
		equipmentDialog.show();
	}

	/**
	 * Lists the object names stored for the document's output file. With an open group its row is
	 * checked and the dialog shows the ready state; without a group, delete and edit start
	 * disabled. Most buttons open another dialog and close this one.
	 */
	void showTestDetails(Document2 theDocument) {
		Dialog dialog = createThemedDialog(activity, R.layout.dialog_test_details, R.string.tests_details, R.drawable.ic_details_50);
		TextView lblSite = dialog.findViewById(R.id.txt_testsite);
		TextView lblContact = dialog.findViewById(R.id.txt_contact);
		TextView lblOperator = dialog.findViewById(R.id.txt_operator);
		Button btnEdit = dialog.findViewById(R.id.btn_edit);
		Button btnDelete = dialog.findViewById(R.id.btn_object_delete);
		Button btnNew = dialog.findViewById(R.id.btn_object_new);
		Button btnEditObject = dialog.findViewById(R.id.btn_object_edit);
		Button btnCancel = dialog.findViewById(R.id.btn_object_cancel);
		Button btnComments = dialog.findViewById(R.id.btn_comments);

		lblSite.setText(theDocument.getSiteName());
		lblContact.setText(theDocument.getSiteContact());
		lblOperator.setText(theDocument.getOperatorName());

		btnCancel.setText(R.string.close);

		ListView lvObjects = dialog.findViewById(R.id.list_object);
		List<String> objects = dataStore.readObjectIds(theDocument.getOutputFile());
		ArrayAdapter<String> adapterObjects = new ArrayAdapter<>(activity, R.layout.simple_list_item, R.id.text1, objects);

		lvObjects.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvObjects.setAdapter(adapterObjects);
		TextView lblCount = dialog.findViewById(R.id.lbl_obj_list);
		// append keeps the label's layout text and adds the count, for example " (3)" for three
		// objects.
		lblCount.append(" (" + objects.size() + ")");

		final TextView lblObs = dialog.findViewById(R.id.lbl_obs);
		SampleGroup samples = theDocument.getGroup();
		if(samples != null){
			// If the group name matches no row, nothing is checked and the hint stays, while
			// delete and edit remain enabled.
			for(int i=0; i < objects.size(); i++){
				if(theDocument.getGroupName().equals(objects.get(i))){
					lblObs.setVisibility(View.GONE);
					btnCancel.setText(R.string.ready_measure);
					lvObjects.setItemChecked(i, true);
					lvObjects.smoothScrollToPosition(i);
					break;
				}
			}
		} else {
			btnDelete.setEnabled(false);
			btnEditObject.setEnabled(false);
		}

		lvObjects.setOnItemClickListener((a, v, pos, l) ->
				onTestSelected(theDocument, lblObs, btnCancel, btnDelete, btnEditObject, a, v, pos, l));

		btnDelete.setOnClickListener(v ->
				showObjectDeleteConfirm(lvObjects, theDocument, objects, adapterObjects, lblObs, btnCancel, btnDelete, btnEditObject, v));

		btnEdit.setOnClickListener(v -> onEditTest(theDocument, dialog, v));

		btnNew.setOnClickListener(v -> onEditRequested(theDocument, dialog, v));

		btnEditObject.setOnClickListener(v -> prepareFile(theDocument, v));

		View.OnClickListener onDoneEdit = v -> onTestDetailsClosed(theDocument, dialog, v);
		btnCancel.setOnClickListener(onDoneEdit);
		dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(onDoneEdit);

		btnComments.setOnClickListener(view -> openComments(theDocument, dialog, view));
		dialog.show();
	}

	@SuppressLint("SetTextI18n")
	void showObjectDetails(Document2 theDocument, File file) {

		Dialog dialog = createThemedDialog(activity, R.layout.dialog_object_details, R.string.tests_list, R.drawable.ic_details_50);
		TextView lblObjectName = dialog.findViewById(R.id.lbl_object_name);
		TextView lblNumTests = dialog.findViewById(R.id.lbl_num_tests);
		TextView txtXi = dialog.findViewById(R.id.txt_longitude);
		TextView txtYi = dialog.findViewById(R.id.txt_latitude);
		TextView txtZi = dialog.findViewById(R.id.txt_altitude);
		TextView txtExi = dialog.findViewById(R.id.txt_accuracy);
		Button btnPlay = dialog.findViewById(R.id.btn_object_play);
		Button btnDelete = dialog.findViewById(R.id.btn_delete);
		Button btnObjectAudio = dialog.findViewById(R.id.btn_del_audio);
		File photoFile = dataStore.getPhotoFile(theDocument.getInputFile(), theDocument.getGroupName());

		// The buttons stay disabled until the user selects a test
		buttonEnabler.setButtonEnabled(btnPlay, false);
		buttonEnabler.setButtonEnabled(btnDelete, false);
		buttonEnabler.setButtonEnabled(btnObjectAudio, false);

		if (photoFile.exists()) {
			ImageView imageView = dialog.findViewById(R.id.img_thumb);
			// The decoded photo is scaled to a 200 by 200 thumbnail; tapping it opens the full
			// photo through playFile.
			imageView.setImageBitmap(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(photoFile.getAbsolutePath()), 200, 200));
			imageView.setOnClickListener(v -> playFile(theDocument, file, photoFile, dialog, v));
		}

		lblObjectName.setText(theDocument.getGroupName());
		txtXi.setText(theDocument.getGroup().getLongitude());
		txtYi.setText(theDocument.getGroup().getLatitude());
		txtZi.setText(theDocument.getGroup().getAltitude());
		txtExi.setText(theDocument.getGroup().getAccuracy());
		ListView listView = dialog.findViewById(R.id.list_object_details);
		final ReadingAdapter samplesAdapter = new ReadingAdapter(activity, theDocument.getGroup().getSamples());

		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(samplesAdapter);

		listView.setOnItemClickListener((a, v, i, l) ->
				onFileSelected(samplesAdapter, btnObjectAudio, btnPlay, btnDelete, a, v, i, l));

		if(file != null){
			for(int i=0; i < samplesAdapter.getCount(); i++){
				// Rows are matched by reference, so only the same File object taken from a sample
				// reselects a row; an equal path in another File object does not.
				if(samplesAdapter.getReading(i).getFile() == file){
					listView.setItemChecked(i, true);
					buttonEnabler.setButtonEnabled(btnObjectAudio, true);
					buttonEnabler.setButtonEnabled(btnPlay, true);
					buttonEnabler.setButtonEnabled(btnDelete, true);
					break;
				}
			}
		}

		lblNumTests.setText(samplesAdapter.getCount() + "");
		btnPlay.setOnClickListener(v -> applySelectedFile(listView, samplesAdapter, dialog, v));
		dialog.findViewById(R.id.btn_object_cancel).setOnClickListener(v -> closeDialog(dialog, v));
		dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dismissAndClose(dialog, v));
		btnDelete.setOnClickListener(v -> showTestDeleteConfirm(listView, samplesAdapter, theDocument, v));
		btnObjectAudio.setOnClickListener(v -> showFileDeleteConfirm(listView, samplesAdapter, btnObjectAudio, btnPlay, btnDelete, v));
		dialog.show();
	}

	/**
	 * Collects site, operator and object name for a new test. Save passes them to saveTestSetup,
	 * and cancel or close reopens the files tab when selectSite is true.
	 */
	void showTestSetup(boolean selectSite, Document2 document) {

		Dialog dialog = createPlainDialog(activity, R.layout.dialog_test_setup, R.string.test_setup, R.drawable.ic_new);
		final Spinner operatorsSpinner = dialog.findViewById(R.id.spinner_operator);
		final Spinner fixedSitesSpinner = dialog.findViewById(R.id.spinner_sites);
		TextView objectName = dialog.findViewById(R.id.txt_object_name);
		String[] operators = dataStore.getOperatorsOrdered();
		final ArrayAdapter<String> operatorsAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, operators);
		operatorsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		operatorsSpinner.setAdapter(operatorsAdapter);
		List<String> sites = dataStore.getTestSiteNames();
		ArrayAdapter<String> sitesAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, sites);
		sitesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fixedSitesSpinner.setAdapter(sitesAdapter);
		View.OnClickListener onClose = view -> confirmAndDismiss(dialog, selectSite, document, view);
		dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(onClose);
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(onClose);
		Button btnSave = dialog.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(view -> saveTestSetup(fixedSitesSpinner, operatorsSpinner, objectName, dialog, view));
		dialog.show();
	}

	/**
	 * Form for a new site. choice records the caller: 0 is the sites tab, which it returns to, and
	 * any other value is startNewTest, where saving goes on to the test setup and cancelling only
	 * closes.
	 */
	void showNewSiteDialog(int choice, Document2 document) {

		final Dialog dialog = new Dialog(activity, R.style.MyThemeCompat);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_site);

		if(dialog.getWindow() != null) {
			dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.site_new);
		((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_new);

		TextView txtSite = dialog.findViewById(R.id.txt_site);
		TextView txtContact = dialog.findViewById(R.id.txt_site_contact);
		TextView txtAddress = dialog.findViewById(R.id.txt_site_address);
		TextView txtCity = dialog.findViewById(R.id.txt_site_city);
		TextView txtState = dialog.findViewById(R.id.txt_site_state);
		TextView txtZip = dialog.findViewById(R.id.txt_site_zip);
		TextView txtPhone = dialog.findViewById(R.id.txt_site_phone);
		TextView txtFax = dialog.findViewById(R.id.txt_site_fax);

		View.OnClickListener onDoneEdit = view -> finishChoice(choice, document, dialog, view);

		dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(onDoneEdit);
		dialog.findViewById(R.id.btn_site_cancel).setOnClickListener(onDoneEdit);

		Button btnCreate = dialog.findViewById(R.id.btn_site_save);

		btnCreate.setOnClickListener(v -> saveNewSite(txtSite, txtContact, txtAddress, txtCity, txtState, txtZip, txtPhone, txtFax, choice, document, dialog, v));
		// Puts the cursor in the site name, the one field saveNewSite requires.
		txtSite.requestFocus();
		dialog.show();
	}

	/**
	 * Opens the system date picker on the reading's date; the chosen date reaches onDatePicked,
	 * which keeps the time.
	 */
	public void showDatePicker(final Reading reading) {
		DatePickerDialog.OnDateSetListener onDateSet = (view, year, monthOfYear, dayOfMonth) -> onDatePicked(reading, view, year, monthOfYear, dayOfMonth);
		// get calendar
		Calendar cal = new GregorianCalendar();
		cal.setTime(reading.getDate());
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		// setup
		DatePickerDialog devicedatepickerdialog = new DatePickerDialog(activity, onDateSet, year, month, day);
		devicedatepickerdialog.show();
	}

	@Override
	public void update(Observable o, Object arg) {
		/*
		 * Called whenever one of the observed selections changes;
		 * the label id tells which one it was.
		 */
		if ((o instanceof ObservableText)) {
			if (tabDialog == null) {
				return;
			}
			ObservableText ot = (ObservableText) o;
			// selectedFile drives both the files tab and the sites tab, since both keep their
			// selection in it.
			if (ot.labelId == selectedFile.labelId) {
				if (ot.getText().equals("")) {
					tabDialog.findViewById(R.id.btn_delete).setEnabled(false);
					tabDialog.findViewById(R.id.btn_load).setEnabled(false);
					tabDialog.findViewById(R.id.btn_email).setEnabled(false);
					tabDialog.findViewById(R.id.btn_new).setEnabled(true);
					tabDialog.findViewById(R.id.btn_site_delete).setEnabled(false);
					tabDialog.findViewById(R.id.btn_sites_edit).setEnabled(false);

				} else {
					tabDialog.findViewById(R.id.btn_delete).setEnabled(true);
					tabDialog.findViewById(R.id.btn_load).setEnabled(true);
					tabDialog.findViewById(R.id.btn_email).setEnabled(true);
					tabDialog.findViewById(R.id.btn_new).setEnabled(true);
					// A selected file that is also the open file shows close instead of load; for
					// example with file a open, selecting a shows close and selecting b shows
					// load.
					if (ot.getText().equals(selectedSite.getText())) {
						tabDialog.findViewById(R.id.btn_load).setVisibility(View.GONE);
						tabDialog.findViewById(R.id.btn_close).setVisibility(View.VISIBLE);

					} else {
						tabDialog.findViewById(R.id.btn_load).setVisibility(View.VISIBLE);
						tabDialog.findViewById(R.id.btn_close).setVisibility(View.GONE);
					}
					tabDialog.findViewById(R.id.btn_site_delete).setEnabled(true);
					tabDialog.findViewById(R.id.btn_sites_edit).setEnabled(true);
				}
			} else if (ot.labelId == selectedSite.labelId) {
				if (ot.getText().equals("")) {
					tabDialog.findViewById(R.id.btn_load).setVisibility(View.VISIBLE);
					tabDialog.findViewById(R.id.btn_close).setVisibility(View.GONE);

				} else {
					tabDialog.findViewById(R.id.btn_load).setVisibility(View.GONE);
					tabDialog.findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
				}
			} else if (ot.labelId == selectedOperator.labelId) {
				if (ot.getText().equals("")) {
					if(tabDialog == null){
						return;
					}
					tabDialog.findViewById(R.id.btn_operator_edit).setEnabled(false);
				} else {
					if(tabDialog == null){
						return;
					}
					tabDialog.findViewById(R.id.btn_operator_edit).setEnabled(true);
				}
			}
		}
	}
}
