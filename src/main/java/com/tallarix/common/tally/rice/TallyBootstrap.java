/*
 * Places the shared tally device under the "Services" root of a product tree when a
 * ProductTreeManager is supplied; activate and deactivate do nothing.
 */
package com.tallarix.common.tally.rice;

import com.tallarix.common.tally.rice.device.TallyDevice;
import com.tallarix.gear.rice.tree.DefaultDeviceWrapper;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

public class TallyBootstrap {

	private TallyDevice tallyDevice = null;
	private DefaultDeviceWrapper treeObj = null;
	public TallyBootstrap() {
	}

	public void activate() { 
	}
	public void deactivate() { }
	
	/**
	 * A null manager is ignored. The first call fetches the device from the active Activator and
	 * wraps it. Later calls re-add the same wrapper only when its parent is not this manager's
	 * "Services" node.
	 */
	public void setProductManager(ProductTreeManager manager) {
		if (manager != null) {
			TreeParent serviceParent = manager.getProductTreeRoot("Services"); //$NON-NLS-1$ 
			if (tallyDevice == null) {
				tallyDevice = Activator.getDefault().getTallyDevice();
				treeObj = new DefaultDeviceWrapper(serviceParent, tallyDevice);
				serviceParent.addChild(treeObj);
			} else if (treeObj.getParent() != serviceParent) {
				serviceParent.addChild(treeObj);
			}
		}
	}
}
