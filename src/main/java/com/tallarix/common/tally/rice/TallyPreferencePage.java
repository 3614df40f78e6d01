/*
 * A workbench preference page that lets the user turn three TSL UMD tally listeners on or off
 * (v5.0 over UDP, v3.1 over UDP, v3.1 over TCP) and pick a port for each. createContents builds
 * one checkbox and one port spinner per listener, then calls loadPrefs to fill them from the
 * plugin's preference store. Missing ports fall back to 5002, 5001 and 5727. performApply and
 * performOk write the controls back through savePrefs and then ask the Activator to update the
 * tally service. Each spinner is enabled only while its checkbox is ticked.
 */
package com.tallarix.common.tally.rice;

import java.io.IOException;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TallyPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	
	/**
	 * Fetched from the Activator the first time loadPrefs or savePrefs runs, then reused by later
	 * calls.
	 */
	private IPreferenceStore preferences;
	
	/**
	 * The widget fields stay null until createContents runs, so every method that reads or writes
	 * them checks for null first.
	 */
	private Button tsl50enabled;
	private Spinner tsl50port;
	
	private Button tsl31udpEnabled;
	private Spinner tsl31udpPort;
	
	private Button tsl31tcpEnabled;
	private Spinner tsl31tcpPort;

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		// Only the controls are reset here, not the store; the defaults reach the store only when
		// Apply or OK runs savePrefs. The ports match the fallbacks used in loadPrefs.
		if (tsl50enabled != null) { 
			tsl50enabled.setSelection(false);
		}
		if (tsl50port != null) {
			tsl50port.setSelection(5002);
			tsl50port.setEnabled(false);
		}
		
		if (tsl31udpEnabled != null) { 
			tsl31udpEnabled.setSelection(false);
		}
		if (tsl31udpPort != null) {
			tsl31udpPort.setSelection(5001);
			tsl31udpPort.setEnabled(false);
		}
		
		if (tsl31tcpEnabled != null) { 
			tsl31tcpEnabled.setSelection(false);
		}
		if (tsl31tcpPort != null) {
			tsl31tcpPort.setSelection(5727);
			tsl31tcpPort.setEnabled(false);
		}
		
		// The superclass call comes last, after the controls already show their default values.
		super.performDefaults();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		// The workbench calls init before createContents, so the controls are still null here and
		// this call only obtains the store.
		loadPrefs();
	}
	
	public void loadPrefs() {
		if (preferences == null) { 
			preferences = Activator.getDefault().getPreferenceStore();
		}
		
		if (preferences != null) {
			// Load the preference values into the controls
			if (tsl50enabled != null && tsl50port != null) { 
				// getBoolean and getInt return false and 0 for a key with no value or default. The
				// contains check lets an absent port fall back to 5002 instead of showing 0.
				if (preferences.contains("tally.tsl50.udp.enabled"))
					tsl50enabled.setSelection(preferences.getBoolean("tally.tsl50.udp.enabled"));
				else 
					tsl50enabled.setSelection(false);
				
				if (preferences.contains("tally.tsl50.udp.port"))
					tsl50port.setSelection(preferences.getInt("tally.tsl50.udp.port"));
				else
					tsl50port.setSelection(5002);
				
				// Calling setSelection from code does not fire the checkbox's selection listener,
				// so the spinner's enabled state is synced by hand after loading.
				tsl50port.setEnabled(tsl50enabled.getSelection());
			}
			
			if (tsl31udpEnabled != null && tsl31udpPort != null) { 
				if (preferences.contains("tally.tsl31.udp.enabled"))
					tsl31udpEnabled.setSelection(preferences.getBoolean("tally.tsl31.udp.enabled"));
				else
					tsl31udpEnabled.setSelection(false);
				
				if (preferences.contains("tally.tsl31.udp.port"))
					tsl31udpPort.setSelection(preferences.getInt("tally.tsl31.udp.port"));
				else
					tsl31udpPort.setSelection(5001);
				
				tsl31udpPort.setEnabled(tsl31udpEnabled.getSelection());
			}
			
			if (tsl31tcpEnabled != null && tsl31tcpPort != null) { 
				if (preferences.contains("tally.tsl31.tcp.enabled"))
					tsl31tcpEnabled.setSelection(preferences.getBoolean("tally.tsl31.tcp.enabled"));
				else
					tsl31tcpEnabled.setSelection(false);
				
				if (preferences.contains("tally.tsl31.tcp.port"))
					tsl31tcpPort.setSelection(preferences.getInt("tally.tsl31.tcp.port"));
				else
					tsl31tcpPort.setSelection(5727);
				
				tsl31tcpPort.setEnabled(tsl31tcpEnabled.getSelection());
			}
		}
	}
	
	public void savePrefs()	{
		if (preferences == null) {
			preferences = Activator.getDefault().getPreferenceStore();
		}
		
		// A pair is written only when both of its widgets exist. If the page was never shown,
		// nothing is written, but the store is still saved below if it is dirty.
		if (tsl50enabled != null && tsl50port != null) {
			// Store the control values in the preferences
			preferences.setValue("tally.tsl50.udp.enabled", tsl50enabled.getSelection());
			preferences.setValue("tally.tsl50.udp.port", tsl50port.getSelection());
		}
		
		if (tsl31udpEnabled != null && tsl31udpPort != null) {
			// Store the control values in the preferences
			preferences.setValue("tally.tsl31.udp.enabled", tsl31udpEnabled.getSelection());
			preferences.setValue("tally.tsl31.udp.port", tsl31udpPort.getSelection());
		}
		
		if (tsl31tcpEnabled != null && tsl31tcpPort != null) {
			// Store the control values in the preferences
			preferences.setValue("tally.tsl31.tcp.enabled", tsl31tcpEnabled.getSelection());
			preferences.setValue("tally.tsl31.tcp.port", tsl31tcpPort.getSelection());
		}
		
		// Saving to disk happens only when a value changed and the store supports persistence. An
		// IOException is printed and swallowed, so Apply and OK still go on to update the service.
		if (preferences.needsSaving() && preferences instanceof IPersistentPreferenceStore) {
			try {
				((IPersistentPreferenceStore)preferences).save();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		// Two columns: a right-aligned label beside a left-aligned control. Each protocol uses two
		// rows, one for the checkbox and one for the port.
		Composite prefComposite = new Composite(parent, SWT.NONE);
		prefComposite.setLayout(new GridLayout(2, false));
		
		Label label = new Label(prefComposite, SWT.NONE);
		label.setText("TSL UMD Protocol (v5.0 - UDP):");
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		tsl50enabled = new Button(prefComposite, SWT.CHECK);
		tsl50enabled.setText("Enable");
		tsl50enabled.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));
		
		label = new Label(prefComposite, SWT.NONE);
		label.setText("Port:");
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		tsl50port = new Spinner(prefComposite, SWT.BORDER);
		tsl50port.setMinimum(0);
		// The spinner range 0 to 65535 covers the full TCP/UDP port number range.
		tsl50port.setMaximum(65535);
		tsl50port.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));

		// A default selection is routed to widgetSelected, so both events toggle the spinner the
		// same way.
		tsl50enabled.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				tsl50port.setEnabled(tsl50enabled.getSelection());
			}
		});
		
		label = new Label(prefComposite, SWT.NONE);
		label.setText("TSL UMD Protocol (v3.1 - UDP):");
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		tsl31udpEnabled = new Button(prefComposite, SWT.CHECK);
		tsl31udpEnabled.setText("Enable");
		tsl31udpEnabled.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));
		
		label = new Label(prefComposite, SWT.NONE);
		label.setText("Port:");
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		tsl31udpPort = new Spinner(prefComposite, SWT.BORDER);
		tsl31udpPort.setMinimum(0);
		tsl31udpPort.setMaximum(65535);
		tsl31udpPort.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));
		
		tsl31udpEnabled.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				tsl31udpPort.setEnabled(tsl31udpEnabled.getSelection());
			}
		});
		
		label = new Label(prefComposite, SWT.NONE);
		label.setText("TSL UMD Protocol (v3.1 - TCP):");
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		tsl31tcpEnabled = new Button(prefComposite, SWT.CHECK);
		tsl31tcpEnabled.setText("Enable");
		tsl31tcpEnabled.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));
		
		label = new Label(prefComposite, SWT.NONE);
		label.setText("Port:");
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		tsl31tcpPort = new Spinner(prefComposite, SWT.BORDER);
		tsl31tcpPort.setMinimum(0);
		tsl31tcpPort.setMaximum(65535);
		tsl31tcpPort.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));

		tsl31tcpEnabled.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				tsl31tcpPort.setEnabled(tsl31tcpEnabled.getSelection());
			}
		});

		// Load the current preference values into the UI controls
		loadPrefs();

		// The fields are assigned before loadPrefs runs, which is why this call fills the controls
		// while the earlier call from init does not.
		return prefComposite;
	}
	
	/**
	 * savePrefs runs first, so the new values are already in the store when the tally service is
	 * updated.
	 */
	@Override
	protected void performApply() {
		// Save the preferences
		savePrefs();

		// Update the TallyService to reflect the new preference settings
		Activator.getDefault().updateTallyService();
		
		super.performApply();
	}
	
	/**
	 * Same save-then-update order as performApply. The superclass result is returned because it
	 * decides whether the dialog closes.
	 */
	@Override
	public boolean performOk()
	{
		// Save the preferences
		savePrefs();

		// Update the TallyService to reflect the new preference settings
		Activator.getDefault().updateTallyService();
		
		return super.performOk();
	}
}
