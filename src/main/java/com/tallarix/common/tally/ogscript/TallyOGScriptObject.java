/*
 * Exposes a tally service to scripts: they can read tally state, push new states, and register
 * script functions that run on tally updates. The setTallyState overloads turn colour and
 * brightness words into integers. Each ends in one of two events passed to notifyTally: a
 * TallyEventTSL5 with a screen ID and per-side colour codes, or a TallyEventTSL3 with separate red
 * and green flags per side. TallyListener adapts a script Function to ITallyListener and runs it
 * inside a Rhino Context for each event. It is also registered with the element context for
 * cleanup, and close() undoes both registrations.
 */
package com.tallarix.common.tally.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptUtils;
import com.tallarix.common.oglml.ogscript.SimpleSubScope;
import com.tallarix.common.tally.ITallyListener;
import com.tallarix.common.tally.ITallyService;
import com.tallarix.common.tally.TallyEvent;
import com.tallarix.common.tally.TallyEventTSL3;
import com.tallarix.common.tally.TallyEventTSL5;
import com.tallarix.common.util.IMustBeClosed;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class TallyOGScriptObject {
    
	/**
	 * Every state read and notifyTally call goes to this service; the context is handed to each
	 * new listener.
	 */
	private ITallyService tallyService;
	private IStyledElementContext<?> context;
	
	public static class TallyListener implements ITallyListener, IMustBeClosed {
		
		/**
		 * Built on the first event and reused for every later call.
		 */
		Scriptable scope;
		Scriptable thisObj;
		Function listener;
		IStyledElementContext context;
		/**
		 * Set by addTallyListener and addAllTallyListener after construction, so close()
		 * deregisters from a service only for listeners created through those methods.
		 */
		ITallyService tallyService;

		public TallyListener(IStyledElementContext context, Scriptable tObj, Function listener) {
			this.context = context;
			this.listener = listener;
			// Without an explicit this object, the function's own parent scope is used, so the
			// callback sees the variables it was defined among.
			thisObj = tObj == null ? listener.getParentScope() : tObj;
			// Registering here lets the context close the listener; close() deregisters it from
			// the context and from the tally service that it was added to.
			context.addElementToCleanUp(this);
		}

		@Override
		public void tallyUpdate(final TallyEvent e) {
			try {
				// The global ContextFactory enters a Rhino Context for the duration of the action,
				// which Function.call needs.
				ContextFactory.getGlobal().call(createAction(e));
			} catch (Exception ex) {
				// Script errors are not passed back to the tally service. The stack trace is
				// captured as text and sent to the context's OGScriptUtils debug output, or
				// dropped if that attribute is absent.
				StringWriter sw = new StringWriter();
				PrintWriter spw = new PrintWriter(sw);
				String str = null;
				try {
					ex.printStackTrace(spw);
					spw.close();
					str = sw.toString();
					sw.close();
				} catch (Exception ex2) {}
				if (str != null) {
					IOGScriptUtils utils = (IOGScriptUtils)context.getAttribute("OGScriptUtils");
					if (utils != null) {
						utils.debug(str);
					}
				}
			}
		}

		@Override
		public void close() {
			context.removeElementToCleanUp(this);
			if (tallyService != null) {
				tallyService.removeTallyListener(this);
			}
		}

		private ContextAction createAction(final TallyEvent e) {
			return new ContextAction() {
				public Object run(Context cx) {
					if (scope == null) {
						// thisObj is null here only when no this object was given and the function
						// had no parent scope; a sub-scope of the element context is then used.
						if (thisObj == null) {
							scope = new SimpleSubScope(context);
						} else {
							scope = thisObj;
						}
					}
					return listener.call(cx, scope, thisObj, new Object[] { e });
				}
			};
		}
	}

	public TallyOGScriptObject(ITallyService tallyService, IStyledElementContext<?> context) {
		this.context = context;
		this.tallyService = tallyService;
	}

	public TallyEvent getTallyState(int screenID, int tallyID) {
		return tallyService.getTallyState(screenID, tallyID);
	}
	public TallyEvent getTallyState(int tallyID) {
		return tallyService.getTallyState(tallyID);
	}

	/**
	 * Closing the returned listener removes it from the service for this tally ID.
	 */
	public TallyListener addTallyListener(int tallyID, Scriptable tObj, Function listener) {
		TallyListener tl = new TallyListener(context, tObj, listener);
		tl.tallyService = tallyService;
		tallyService.addTallyListener(tallyID, tl);
		return tl;
	}

	/**
	 * Registers through the service's addTallyListener overload that takes no tally ID.
	 */
	public TallyListener addAllTallyListener(Scriptable tObj, Function listener) {
		TallyListener tl = new TallyListener(context, tObj, listener);
		tl.tallyService = tallyService;
		tallyService.addTallyListener(tl);
		return tl;
	}

	/**
	 * Uses the same colours on both sides at brightness 3: setTallyState(4, "CAM", true, false)
	 * sends red left and right.
	 */
	public void setTallyState(int tallyID, String text, boolean red, boolean green) { setTallyState(tallyID, text, red, green, red, green, 3); }

	/**
	 * Matching is case-insensitive, so "HIGH" gives 3; null, empty or any other word gives 0.
	 */
	private int getBrightness(String brightness) {
		int result = 0;
		if (brightness != null && !brightness.isEmpty()) {
			brightness = brightness.toLowerCase();
			switch (brightness) {
			case "low":
				result = 1;
				break;
			case "med":
				result = 2;
				break;
			case "high":
				result = 3;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Matching is case-insensitive: "Amber" gives 3, while null, empty or an unknown name gives 0.
	 */
	private int getTallyState(String state) {
		int result = 0;
		if (state != null && !state.isEmpty()) {
			state = state.toLowerCase();
			switch (state) {
			case "red":
				result = 1;
				break;
			case "green":
				result = 2;
				break;
			case "amber":
				result = 3;
				break;
			}
		}
		return result;
	}

	public void setTallyState(int tallyID, String text, String left, String right, String textState, String brightness) {
		// When no screen is given, a screen ID of -1 is passed.
		setTallyState(-1, tallyID, text, left, right, textState, brightness);
	}
	
	public void setTallyState(int screenID, int tallyID, String text, String left, String right, String textState, String brightness) {
		setTallyState(screenID, tallyID, text, getTallyState(left), getTallyState(right), getTallyState(textState), getBrightness(brightness));
	}

	public void setTallyState(int tallyID, String text, int left, int right, int textState, int brightness) {
		setTallyState(-1, tallyID, text, left, right, textState, brightness);
	}
	
	public void setTallyState(int screenID, int tallyID, String text, int left, int right, int textState, int brightness) {
		tallyService.notifyTally(new TallyEventTSL5(tallyService, screenID, tallyID, text, left, right, textState, brightness));
	}
	
	/**
	 * This builds a TSL3 event, which takes no screen ID.
	 */
	public void setTallyState(int tallyID, String text, boolean redLeft, boolean greenLeft, boolean redRight, boolean greenRight, int brightness) {
		tallyService.notifyTally(new TallyEventTSL3(tallyService, tallyID, text, redLeft, greenLeft, redRight, greenRight, brightness));
	}

	public void setTallyState(int tallyID, TallyEvent evt) {
		// A null event clears the tally: no text, all lamps off, brightness 0.
		if (evt == null) {
			setTallyState(tallyID, null, false, false, false, false, 0);
		} else {
			// The event is sent as a copy carrying the new tally ID.
			tallyService.notifyTally(evt.copyWithID(tallyID));
		}
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}
}
