/*
 * Lets the script engine create the "tallyservice" global. createGlobalObject binds a
 * TallyOGScriptObject to the global TallyService and the caller's context.
 * getGlobalScriptTemplates loads command templates from TallyServiceCommands.xml beside this
 * class. Any other name makes both methods return null.
 */
package com.tallarix.common.tally.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptObjectFactory;
import com.tallarix.common.oglml.ogscript.SimpleTemplateReader;
import com.tallarix.common.tally.TallyService;

public class TallyOGScriptObjectFactory implements IOGScriptObjectFactory {
	public static final String OBJECT_NAME = "tallyservice"; 
	@Override
	public Object getGlobalScriptTemplates(String name,
			IStyledElementContext context) {
		Object result = null;
		if (OBJECT_NAME.equals(name)) {
			result = new SimpleTemplateReader().readChoices(TallyOGScriptObjectFactory.class.getResource("TallyServiceCommands.xml")); //$NON-NLS-1$
		}
		return result;
	}

	@Override
	public Object createGlobalObject(String name, IStyledElementContext context) {
		if (OBJECT_NAME.equals(name)) {
			return new TallyOGScriptObject(TallyService.getGlobalService(), context);
		}
		return null;
	}

}
