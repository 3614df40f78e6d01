/*
 * Example host: does the part of the host program, which can't be had. It starts the preference
 * runtime as the host's platform does, starts the plug-in, puts its device in the product tree and
 * then answers, one command a line on standard input, what the host's screens do:
 * get OID, set OID VALUE, refresh, object N, script FILE, templates, prefs and quit.
 * Preferences persist in the folder that TALLY_WORKSPACE names, target/workspace when unset.
 */
package example;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.context.SimpleElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptObjectFactoryRegistry;
import com.tallarix.common.tally.ogscript.TallyOGScriptObjectFactory;
import com.tallarix.common.tally.rice.Activator;
import com.tallarix.common.tally.rice.TallyBootstrap;
import com.tallarix.common.tally.rice.TallyPreferencePage;
import com.tallarix.common.tally.rice.device.TallyDevice;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.param.structs.SubParamParent;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Display;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class ExampleHost {

	/**
	 * Starts an Equinox framework through Atomos, with its instance area in the workspace, and the
	 * Equinox, core runtime and SCR bundles in it.
	 */
	public static Framework startPlatform(File workspace) throws BundleException {
		Framework framework = Atomos.newAtomos().newFramework(Map.of("osgi.instance.area", workspace.toURI().toString(),
				Constants.FRAMEWORK_STORAGE, new File(workspace, ".osgi").getPath(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			String name = String.valueOf(bundle.getSymbolicName());
			if (name.startsWith("org.eclipse.equinox.") || name.equals("org.eclipse.core.runtime") || name.equals("org.apache.felix.scr")) {
				bundle.start();
			}
		}
		return framework;
	}

	/**
	 * Runs a script as the host does: "tallyservice" is the object that the registered factory
	 * makes, and "ogscript" the context's script utilities.
	 */
	public static Object runScript(String source, IStyledElementContext<?> context) {
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			String name = TallyOGScriptObjectFactory.OBJECT_NAME;
			Object tallyservice = OGScriptObjectFactoryRegistry.getDefault().getFactory(name).createGlobalObject(name, context);
			ScriptableObject.putProperty(scope, name, Context.javaToJS(tallyservice, scope));
			ScriptableObject.putProperty(scope, "ogscript", Context.javaToJS(context.getAttribute("OGScriptUtils"), scope));
			return cx.evaluateString(scope, source, "script", 1, null);
		} finally {
			Context.exit();
		}
	}

	public static void main(String[] args) throws Exception {
		Framework framework = startPlatform(new File(System.getenv().getOrDefault("TALLY_WORKSPACE", "target/workspace")));
		Activator activator = new Activator();
		activator.start(framework.getBundleContext());
		TallyBootstrap bootstrap = new TallyBootstrap();
		bootstrap.activate();
		ProductTreeManager manager = new ProductTreeManager();
		bootstrap.setProductManager(manager);
		TreeParent services = manager.getProductTreeRoot("Services");
		for (TreeParent child : services.getChildren()) {
			System.out.println(services.getName() + " > " + child.getName());
		}
		SimpleElementContext context = new SimpleElementContext(System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.strip().equals("quit"); line = in.readLine()) {
			try {
				run(line.strip().split("\\s+", 3), activator.getTallyDevice(), context);
			} catch (Exception | SWTError e) {
				System.out.println("error: " + e);
			}
		}
		bootstrap.deactivate();
		context.close();
		activator.stop(framework.getBundleContext());
		framework.stop();
	}

	private static void run(String[] words, TallyDevice device, SimpleElementContext context) throws Exception {
		String arg = words.length > 1 ? words[1] : "";
		Param<?> param = device.locateParam(arg);
		if ((words[0].equals("get") || words[0].equals("set")) && param == null) {
			System.out.println("unknown OID: " + arg);
		} else if (words[0].equals("get")) {
			print(param, "");
		} else if (words[0].equals("set") && words.length > 2) {
			String value = words[2];
			device.requestParamChange(param, value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value);
			print(device.locateParam(arg), "");
		} else if (words[0].equals("refresh")) {
			device.refreshAll();
			System.out.println("refreshed");
		} else if (words[0].equals("object")) {
			ExternalObject eo = device.getExternalObject(Integer.parseInt(arg));
			System.out.println(eo == null ? "no object " + arg : "object " + eo.getOid() + ": " + eo.getType() + ", " + eo.getData().length + " bytes");
		} else if (words[0].equals("script")) {
			runScript(Files.readString(Path.of(arg)), context);
		} else if (words[0].equals("templates")) {
			String name = TallyOGScriptObjectFactory.OBJECT_NAME;
			Map<?, ?> templates = (Map<?, ?>) OGScriptObjectFactoryRegistry.getDefault().getFactory(name).getGlobalScriptTemplates(name, context);
			templates.forEach((template, script) -> System.out.println(template + ":\n" + script + "\n"));
		} else if (words[0].equals("prefs")) {
			openPreferences(true);
		} else if (!words[0].isEmpty()) {
			System.out.println("unknown command: " + String.join(" ", words));
		}
	}

	private static void print(Param<?> param, String indent) {
		if (param instanceof ParamStruct) {
			System.out.println(indent + param.getOid());
			for (Param<?> field : ((SubParamParent) param.getValue()).getParams().values()) {
				print(field, indent + "  ");
			}
		} else {
			System.out.println(indent + param.getOid() + " = " + param.getValue());
		}
	}

	/**
	 * Opens the preference page in a dialog, as the host's Preferences screen does; when block is
	 * set, returns once it closes.
	 */
	public static PreferenceDialog openPreferences(boolean block) {
		Display.getDefault();
		TallyPreferencePage page = new TallyPreferencePage();
		page.setTitle("Tally Service");
		page.init(null);
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode("tally", page));
		PreferenceDialog dialog = new PreferenceDialog(null, manager);
		dialog.setBlockOnOpen(block);
		dialog.open();
		return dialog;
	}
}
