/*
 * Builds a tally device from a bundled JSON description and keeps it in step with two sources: the
 * plugin preference store and the global tally service. updateTallyServiceParams copies the stored
 * listener settings into the on/port params. requestParamChange writes edits to those params back
 * to preferences and asks the activator to update the service. The device registers itself as a
 * tally listener, and each TallyEvent is mirrored into two struct params: params.tallystates, with
 * per-colour flags, and params.simpletally, with left/right/text states. initDevice must run
 * first, and the constructor runs it, because it creates the params, attaches the listener and
 * fills the sorted tallyIDs list that tallyUpdate depends on.
 */
package com.tallarix.common.tally.rice.device;

import com.tallarix.common.tally.ITallyListener;
import com.tallarix.common.tally.ITallyService;
import com.tallarix.common.tally.TallyEvent;
import com.tallarix.common.tally.TallyService;
import com.tallarix.common.tally.rice.Activator;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.param.structs.SubParamParent;
import com.tallarix.gear.util.ExternalObjectCreator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Tally device reference implementation.
 */
@SuppressWarnings("nls")
public class TallyDevice extends Device implements ITallyListener {
    
    /**
     * Set true only after the JSON load, preference sync, listener registration and replay of
     * existing tallies all succeed. It is reset to false at the start of every initDevice call and
     * on any exception there, and isInitialized reports it.
     */
    private boolean initFinished = false;
    
    /**
     * The service this device is currently registered with. initDevice compares it to the current
     * global service so the listener can be moved when the global instance changes.
     */
    private ITallyService tallyService;
    /**
     * Tracks whether this device is registered as a listener, so close only removes a registration
     * that exists and repeated initDevice calls do not register twice.
     */
    private volatile boolean listenerAdded = false;
    
    /**
     * Kept sorted ascending so tallyUpdate can binarySearch it. Each id in it has a "tally<id>"
     * sub-param under both struct params.
     */
    private ArrayList<Integer> tallyIDs = new ArrayList<Integer>();
    
    /**
     * 2RU-4RU UI grid
     */
    private static final int EO_OGLML_2RU_4RU = 3;
    
    /**
     * 12RU UI grid
     */
    private static final int EO_OGLML_12RU = 35;
    
    /**
     * Constructor
     * @param frame
     *          the frame that owns this device.
     */
    public TallyDevice(GearFrame frame) {
        super(0, frame);
        
        // Runs before registering with the frame connection manager, so the device is registered
        // with its params already built and its listener attached.
        initDevice();
        
        DashboardSettings.getFrameConnectionManager().registerDevice(this);
    }
    
    /**
     * Updates params based on current preference store settings.
     */
    public void updateTallyServiceParams() {
        // Each param is looked up on its own, and a missing one is skipped without affecting the
        // rest. Values are written with UpdateType.Report.
        try {
            Activator pluginActivator = Activator.getDefault();
            if (pluginActivator != null) {
                IPreferenceStore prefStore = pluginActivator.getPreferenceStore();
                if (prefStore != null) {
                    Param<?> param = getParam(OIDUtils.getFrom("params.tsl31udp.on"));
                    if (param != null) {
                        // The flag becomes 1 only when the key exists and is true. A missing key
                        // gives 0.
                        if (prefStore.contains("tally.tsl31.udp.enabled") && prefStore.getBoolean("tally.tsl31.udp.enabled")) {
                            param.setValue(this, 1, Param.UpdateType.Report);
                        } else {
                            param.setValue(this, 0, Param.UpdateType.Report);
                        }
                    }
                    // When no port is stored, a built-in default port is reported instead.
                    param = getParam(OIDUtils.getFrom("params.tsl31udp.port"));
                    if (param != null) {
                        if (prefStore.contains("tally.tsl31.udp.port")) {
                            param.setValue(this, prefStore.getInt("tally.tsl31.udp.port"), Param.UpdateType.Report);
                        } else {
                            param.setValue(this, 5001, Param.UpdateType.Report);
                        }
                    }

                    param = getParam(OIDUtils.getFrom("params.tsl31tcp.on"));
                    if (param != null) {
                        if (prefStore.contains("tally.tsl31.tcp.enabled") && prefStore.getBoolean("tally.tsl31.tcp.enabled")) {
                            param.setValue(this, 1, Param.UpdateType.Report);
                        } else {
                            param.setValue(this, 0, Param.UpdateType.Report);
                        }
                    }
                    param = getParam(OIDUtils.getFrom("params.tsl31tcp.port"));
                    if (param != null) {
                        if (prefStore.contains("tally.tsl31.tcp.port")) {
                            param.setValue(this, prefStore.getInt("tally.tsl31.tcp.port"), Param.UpdateType.Report);
                        } else {
                            param.setValue(this, 5727, Param.UpdateType.Report);
                        }
                    }
                    

                    param = getParam(OIDUtils.getFrom("params.tsl50udp.on"));
                    if (param != null) {
                        if (prefStore.contains("tally.tsl50.udp.enabled") && prefStore.getBoolean("tally.tsl50.udp.enabled")) {
                            param.setValue(this, 1, Param.UpdateType.Report);
                        } else {
                            param.setValue(this, 0, Param.UpdateType.Report);
                        }
                    }
                    param = getParam(OIDUtils.getFrom("params.tsl50udp.port"));
                    if (param != null) {
                        if (prefStore.contains("tally.tsl50.udp.port")) {
                            param.setValue(this, prefStore.getInt("tally.tsl50.udp.port"), Param.UpdateType.Report);
                        } else {
                            param.setValue(this, 5002, Param.UpdateType.Report);
                        }
                    }
                }
                
            }
        } catch (ParameterEncodingException e) {
            // An encoding failure stops the remaining params from being updated, and the ones
            // already set keep their new values.
            e.printStackTrace();
        }
    }
    
    /* (non-Javadoc)
     * @see com.tallarix.gear.device.Device#close()
     */
    @Override
    public void close() {
        // Guarded by listenerAdded so a device whose initDevice failed before registering does not
        // try to remove itself.
        if (tallyService != null && listenerAdded) {
            tallyService.removeTallyListener(this);
        }

        // Unregisters before super.close so the manager stops handling the device before the base
        // class shuts it down.
        DashboardSettings.getFrameConnectionManager().unregisterDevice(this);
        
        super.close();
    }
        
    /**
     * Called by {@link Device} subclass implementations to initialize the device.
     */
    public void initDevice() {
        // Cleared first so isInitialized reports false during a rebuild. A closed device returns
        // here without calling notifyStatusChanged.
        initFinished = false;
        if (isClosed()) {
            return;
        }
        
        try {
            ByteArrayOutputStream deviceStream = new ByteArrayOutputStream();
            // The resource is read in 1024-byte chunks until read returns -1. Any failure here,
            // including a missing resource, lands in the catch below and leaves initFinished
            // false.
            InputStream in = TallyDevice.class.getResourceAsStream("files/device.ogjson");
            byte [] data = new byte[1024];
            int len = in.read(data);
            while (len >= 0) {
                deviceStream.write(data, 0, len);
                len = in.read(data);
            }
            in.close();
                        
            String retVal = new String(deviceStream.toByteArray(), "UTF-8");
            
            // Only the "payload" entry describes the device. If it is not a Map, JsonDeviceLink is
            // not called and no params are built from it.
            Map<String, Object> retMap = JsonParserUtils.getDefault().jsonToMap(retVal);
            Object jsonDevice = retMap.get("payload");
            if (jsonDevice instanceof Map) {
                JsonDeviceLink.getDefault().initDevice(this, (Map<String, Object>) jsonDevice);
            }      
            
            // Runs after the JSON has created the params, so the preference values have params to
            // land on.
            updateTallyServiceParams();

            ITallyService tallyServiceTemp = TallyService.getGlobalService();
            // When the global service has been replaced, the listener is removed from the old one
            // and the flag is cleared, so the next block attaches to the new one.
            if (tallyServiceTemp != tallyService && tallyService != null) {
                //the listener should never be here....just in case
                listenerAdded = false; 
                tallyService.removeTallyListener(this);
            }
            
            //can be synchronized instead
            if (!listenerAdded) {
                tallyService = tallyServiceTemp;
                tallyServiceTemp.addTallyListener(this);
                listenerAdded = true;
            }
                       
            //also, we need to fill the tally tree with existing items added before we initialized
            tallyIDs.clear();
            // Replays every tally the service already knows. Because tallyIDs was just cleared,
            // tallyUpdate treats each replayed id as new and creates its sub-params. A null array
            // or a null state is skipped.
            Integer [] ids = tallyServiceTemp.getAllTallyIDs();
            if (ids != null) {
                for (Integer id : ids) {
                    TallyEvent evt = tallyServiceTemp.getTallyState(id);
                    if (evt != null) {
                        tallyUpdate(evt);
                    }
                }
            }
            
            // Set before doInitDevice, so that call already sees the device as initialized.
            initFinished = true;
            doInitDevice();
        } catch (Exception e) {
            // Catches every exception so a broken resource or param tree leaves the device
            // uninitialized instead of failing the caller.
            initFinished = false;
            e.printStackTrace();
        }

        // Reached on both success and failure, so listeners see the new initFinished value.
        notifyStatusChanged();
    }
    
    
    /* (non-Javadoc)
     * @see com.tallarix.gear.device.Device#requestParamChange(com.tallarix.gear.param.Param, java.lang.Object)
     */
    public void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException {
        // Dispatch is by the OID string, not by the Param instance.
        String strOid = param.getOid().toString();
        // clear_data empties the service and then rebuilds the device, which clears tallyIDs and
        // replays whatever the service still holds. With no service it falls through to the
        // default echo.
        if ("params.clear_data".equals(strOid)) {
            if (tallyService != null) {
                tallyService.clearAll();
                initDevice();
            }
        } else  if (param instanceof ParamInt) {
            Number val = null;
            // For an array value, only its first element is used.
            if (newValue instanceof Object[]) {
                newValue = ((Object [])newValue)[0];
            }
            if (newValue instanceof Number) {
                val = (Number)newValue;
            }
            // Values that are not numbers skip the preference logic and go to the default echo.
            if (val != null) {
                boolean updateService = false;
                Activator pluginActivator = Activator.getDefault();
                if (pluginActivator != null) {
                    IPreferenceStore prefStore = pluginActivator.getPreferenceStore();
                    if (prefStore != null) {
                        // Enabled only when the value is exactly 1, and any other number disables
                        // it. If no port is stored yet, the param's current port is saved with it.
                        // For example, after updateTallyServiceParams has reported 5001, enabling
                        // tsl31udp stores port 5001 too.
                        if ("params.tsl31udp.on".equals(strOid)) {
                            updateService = true;
                            prefStore.setValue("tally.tsl31.udp.enabled", val.intValue() == 1);
                            if (!prefStore.contains("tally.tsl31.udp.port")) {
                                prefStore.setValue("tally.tsl31.udp.port", ((Number)((ParamNumber<?>)locateParam("params.tsl31udp.port")).getValue(0)).intValue());
                            }
                        } else if ("params.tsl31tcp.on".equals(strOid)) {
                            updateService = true;
                            prefStore.setValue("tally.tsl31.tcp.enabled", val.intValue() == 1);
                            if (!prefStore.contains("tally.tsl31.tcp.port")) {
                                prefStore.setValue("tally.tsl31.tcp.port", ((Number)((ParamNumber<?>)locateParam("params.tsl31tcp.port")).getValue(0)).intValue());
                            }
                        } else if ("params.tsl50udp.on".equals(strOid)) {
                            updateService = true;
                            prefStore.setValue("tally.tsl50.udp.enabled", val.intValue() == 1);
                            if (!prefStore.contains("tally.tsl50.udp.port")) {
                                prefStore.setValue("tally.tsl50.udp.port", ((Number)((ParamNumber<?>)locateParam("params.tsl50udp.port")).getValue(0)).intValue());
                            }
                        } else if ("params.tsl31udp.port".equals(strOid)) {
                            updateService = true;
                            prefStore.setValue("tally.tsl31.udp.port", val.intValue());
                        } else if ("params.tsl31tcp.port".equals(strOid)) {
                            updateService = true;
                            prefStore.setValue("tally.tsl31.tcp.port", val.intValue());
                        } else if ("params.tsl50udp.port".equals(strOid)) {
                            updateService = true;
                            prefStore.setValue("tally.tsl50.udp.port", val.intValue());
                        }
                    }
                    // Only a recognised listener OID with an available preference store reaches
                    // this point. The service is then updated and the default echo below is
                    // skipped.
                    if (updateService) {
                        pluginActivator.updateTallyService();
                        return;
                    }
                }
            }        
        }
        
        // default behavior
       param.setValue(this, param.getValue(), Param.UpdateType.SetResponse);
    }
    
    /* (non-Javadoc)
     * @see com.tallarix.gear.device.Device#requestParamChange(com.tallarix.gear.param.Param, int, java.lang.Object)
     */
    public void requestParamChange(Param<?> param, int index, Object newValue)
            throws ParameterEncodingException {
        // The index is ignored, and every indexed change is handled as a whole-param change.
        requestParamChange(param, newValue);
    }
    
    /* (non-Javadoc)
     * @see com.tallarix.gear.device.Device#rebuildParameter(com.tallarix.gear.param.ObjectID)
     */
    public boolean rebuildParameter(ObjectID oid) {
        // Always returns false.
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.tallarix.gear.device.Device#getExternalObject(int, boolean, boolean)
     */
    public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException {
        // Ids 1 and 2 give the tree and UI description, the two named constants give the touch
        // grids, and 241 and 242 give the icons. Any other id leaves eo null. An IOException is
        // printed and null is returned.
        try {
            // ignores storeInCache and forceRefresh
            ExternalObject eo = null;
            switch (oid) {
                case 1:
                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "xml", TallyDevice.class.getResource("files/device_tree.xml"));
                    break;
                case 2:
                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "xml", TallyDevice.class.getResource("files/device_ui.grid"));
                    break;
                case EO_OGLML_2RU_4RU:
                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "xml", TallyDevice.class.getResource("files/device_ui_touch.grid"));
                    break;
                case EO_OGLML_12RU:
                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "xml", TallyDevice.class.getResource("files/device_ui_touch_tall_aspect.grid"));
                    break;
                case 241:
                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", TallyDevice.class.getResource("files/frame_icon.png"));
                    // Icons are flagged with setShowStatus(true). The XML objects are not.
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    break;
                case 242:
                    eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", TallyDevice.class.getResource("files/ui_icon.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    break;
            }
                        
            return eo;
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.tallarix.gear.device.Device#getExternalObject(int)
     */
    public ExternalObject getExternalObject(int oid) throws ExternalObjectException {
        // Delegates with storeInCache false, which the three-argument form ignores anyway.
        return getExternalObject(oid, false);
    }
    
    /* (non-Javadoc)
     * @see com.tallarix.gear.device.Device#getExternalObject(int, boolean)
     */
    public ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException {
        return getExternalObject(oid, storeInCache, false);
    }
    
    /* (non-Javadoc)
     * @see com.tallarix.gear.device.Device#reboot()
     */
    public void reboot() throws IOException {
        // noop
    }
    
    /* (non-Javadoc)
     * @see com.tallarix.gear.device.Device#refreshAll()
     */
    public void refreshAll() {
        // A refresh is a full rebuild: params reloaded, listener checked and tallies replayed.
        initDevice();
    }
    
    /* (non-Javadoc)
     * @see com.tallarix.gear.device.Device#isInitialized()
     */
    public boolean isInitialized() {
        // False while initDevice is running or after it failed.
        return initFinished;
    }
    
    /* (non-Javadoc)
     * @see com.tallarix.gear.device.Device#savePersistentValues()
     */
    public void savePersistentValues() throws ParameterEncodingException {
        // no persistent params in reference implementation.
    }
    
    /* (non-Javadoc)
     * @see com.tallarix.gear.device.Device#restorePersistentValues()
     */
    public void restorePersistentValues() throws ParameterEncodingException {
        // no persistent params in reference implementation.
    }
    
    /*
     * (non-Javadoc)
     * @see com.tallarix.common.tally.ITallyListener#tallyUpdate(com.tallarix.common.tally.TallyEvent)
     */
    public void tallyUpdate(TallyEvent e) {
        
        //there will be 2 scenarios: the tally is new, so we add it to the params, or it exists so we just update the corresponding params.
        //either way, we'll create a list of tally param structs.
        
        try {
            // Map for params.tallystates: id, text, brightness and nine colour/position flags
            // encoded as 1 or 0.
            Map<String, Object> structMap = new HashMap<String, Object>();
            structMap.put("id", e.getId());
            structMap.put("text", e.getText());
            structMap.put("green_left", e.isGreenLeft() ? 1 : 0);
            structMap.put("green_right", e.isGreenRight() ? 1 : 0);
            structMap.put("green_text", e.isGreenText() ? 1 : 0);
            structMap.put("red_left", e.isRedLeft() ? 1 : 0);
            structMap.put("red_right", e.isRedRight() ? 1 : 0);
            structMap.put("red_text", e.isRedText() ? 1 : 0);
            structMap.put("amber_left", e.isAmberLeft() ? 1 : 0);
            structMap.put("amber_right", e.isAmberRight() ? 1 : 0);
            structMap.put("amber_text", e.isAmberText() ? 1 : 0);
            structMap.put("brightness", e.getBrightness());
            
            // Map for params.simpletally: the same id, text and brightness, plus the left, right
            // and text states as the event returns them.
            Map<String, Object> structMap2 = new HashMap<String, Object>();
            structMap2.put("id", e.getId());
            structMap2.put("text", e.getText());
            structMap2.put("left", e.getLeftTallyState());
            structMap2.put("right", e.getRightTallyState());
            structMap2.put("text_state", e.getTextTallyState());
            structMap2.put("brightness", e.getBrightness());
            
            // Both casts assume the JSON built these params as ParamStruct. A ClassCastException
            // is not caught here.
            ParamStruct paramStruct = (ParamStruct)getParam(OIDUtils.getFrom("params.tallystates"));
            ParamStruct paramStruct2 = (ParamStruct)getParam(OIDUtils.getFrom("params.simpletally"));
            
            // The binary search is only valid because tallyIDs stays sorted. A negative result
            // means the id has not been seen since the last initDevice.
            int index = Collections.binarySearch(tallyIDs, e.getId());
            if (index < 0) {
                //new param
                tallyIDs.add(e.getId());
                // Sorting after the append keeps the search valid. For example, [2, 7] plus new id
                // 5 becomes [2, 7, 5], then [2, 5, 7].
                Collections.sort(tallyIDs);
                
                // The types.tally template is cloned with createLinkedCopy under the struct's
                // first value and named "tally" plus the id, so id 5 becomes "tally5".
                Param<?> tallyParam = getParam(OIDUtils.getFrom("types.tally"));
                if (tallyParam instanceof ParamStruct) {
                    ISubParamParent pp = paramStruct.getValue(0);
                    if (pp instanceof SubParamParent) {
                        Param<?> param = tallyParam.createLinkedCopy(paramStruct.getParamOwner(), ((SubParamParent)pp).createFullOid("tally"+e.getId()), null, false);
                        param.setValue(this, structMap, Param.UpdateType.Report);
                        ((SubParamParent)pp).putParam("tally"+e.getId(), param);
                        
                        // all_ids lists every known id in sorted order, comma-separated, for
                        // example "2,5,7". It is rebuilt in full each time an id is added.
                        StringBuilder sb = new StringBuilder();
                        for (Integer id : tallyIDs) {
                            if (sb.length() > 0) {
                                sb.append(",");
                            }
                            sb.append(id);
                        }
                        Param<?> allIDsParam = paramStruct.getParam(0, "all_ids").getParam();
                        if (allIDsParam != null) {
                            allIDsParam.setValue(this, sb.toString(), Param.UpdateType.Report);
                        }
                    }
                }

                
                // now, do the same thing for the second style
                tallyParam = getParam(OIDUtils.getFrom("types.simpletally"));
                // Each struct is filled only when its template is a ParamStruct and its first
                // value is a SubParamParent. Otherwise that view gets no sub-param, even though
                // the id is already in tallyIDs.
                if (tallyParam instanceof ParamStruct) {
                    ISubParamParent pp = paramStruct2.getValue(0);
                    if (pp instanceof SubParamParent) {
                        Param<?> param = tallyParam.createLinkedCopy(paramStruct2.getParamOwner(), ((SubParamParent)pp).createFullOid("tally"+e.getId()), null, false);
                        param.setValue(this, structMap2, Param.UpdateType.Report);
                        ((SubParamParent)pp).putParam("tally"+e.getId(), param);
                        
                        StringBuilder sb = new StringBuilder();
                        for (Integer id : tallyIDs) {
                            if (sb.length() > 0) {
                                sb.append(",");
                            }
                            sb.append(id);
                        }
                        Param<?> allIDsParam = paramStruct2.getParam(0, "all_ids").getParam();
                        if (allIDsParam != null) {
                            allIDsParam.setValue(this, sb.toString(), Param.UpdateType.Report);
                        }
                    }
                }
            } else {
                // For a known id, only the existing sub-params are updated. A lookup that does not
                // return a ParamStruct is skipped.
                Param<?> p = paramStruct.getParam(0, "tally"+e.getId()).getParam();
                if (p instanceof ParamStruct) {
                    p.setValue(this, structMap, Param.UpdateType.Report);
                }
                p = paramStruct2.getParam(0, "tally"+e.getId()).getParam();
                if (p instanceof ParamStruct) {
                    p.setValue(this, structMap2, Param.UpdateType.Report);
                }                
            }
        } catch (ParameterEncodingException e1) {
            // An encoding failure abandons the rest of this update, and the id may already have
            // been added to tallyIDs.
            e1.printStackTrace();
        }
    }
}
