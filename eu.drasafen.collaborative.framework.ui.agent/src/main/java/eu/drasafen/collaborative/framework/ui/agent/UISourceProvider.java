/*
 * Publishes five pieces of UI state to the Eclipse workbench as named source variables: login,
 * server connection, whether the project is managed by the server, whether a resource is in a
 * session, and the lock on a granule. Each is reported as one of a fixed set of strings. Callers
 * push changes through the int-coded setters, which translate the code to an enum constant, store
 * it, and call fireSourceChanged only when the code differs from the stored constant's value. The
 * workbench can also pull a full snapshot through getCurrentState, for the names listed in
 * getProvidedSourceNames. Every state starts at its constant coded 0.
 */
package eu.drasafen.collaborative.framework.ui.agent;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

public class UISourceProvider extends AbstractSourceProvider {

	/* Source names and their values */
	public static final String SESSION_STATE = "eu.drasafen.collaborative.framework.ui.agent.sessionState";
	/**
	 * These are the values published for SESSION_STATE; any workbench expression that tests
	 * SESSION_STATE must use these exact strings, and the same holds for each group of value
	 * strings below.
	 */
	private static final String SESSION_LOGGED_OUT = "sessionLoggedOut";
	private static final String SESSION_LOGGED_IN = "sessionLoggedIn";
	/**
	 * Held as an enum, while the setter receives the matching int code from LogState.getValue.
	 */
	private LogState currentSessionLog = LogState.LOGGED_OUT;

	public static final String CURRENT_CONNECTION_STATE = "eu.drasafen.collaborative.framework.ui.agent.currentConnectionState";
	private static final String CONNECTION_NOK = "connectionNOK";
	private static final String CONNECTION_OK = "connectionOK";
	private ConnectionState currentConnection = ConnectionState.NOK;

	public static final String CURRENT_PROJECT_MANAGEMENT_STATE = "eu.drasafen.collaborative.framework.ui.agent.currentProjectManagementState";
	private static final String PROJECT_NOT_MANAGED_BY_SERVER = "projectNotManagedByServer";
	private static final String PROJECT_MANAGED_BY_SERVER = "projectManagedByServer";
	private ManagementState currentProjectManagement = ManagementState.NOT_MANAGED_BY_SERVER;

	public static final String CURRENT_RESOURCE_SESSION_STATE = "eu.drasafen.collaborative.framework.ui.agent.currentResourceSessionState";
	private static final String RESOURCE_NOT_IN_SESSION = "resourceNotInSession";
	private static final String RESOURCE_IN_SESSION = "resourceInSession";
	private SessionMembership currentResourceMembership = SessionMembership.NOT_IN_SESSION;
	private LockState currentResourceLock = LockState.LOCK_NONE;

	public static final String CURRENT_GRANULE_LOCK_STATE = "eu.drasafen.collaborative.framework.ui.agent.currentGranuleLockState";
	private static final String GRANULE_LOCK_NONE = "granuleLockNone";
	private static final String GRANULE_UNLOCKED = "granuleUnlocked";
	private static final String GRANULE_LOCKED_BY_USER = "granuleLockedByUser";
	private static final String GRANULE_LOCKED_BY_ANOTHER_USER = "granuleLockedByAnotherUser";
	/**
	 * The only one of the five sources with four possible values; see LockState for the codes.
	 */
	private LockState currentGranuleLock = LockState.LOCK_NONE;

	public void dispose() {
		// Nothing to dispose.

	}

	public Map<String, String> getCurrentState() {
		// Provide the current state for the sources that were named in
		// getProvidedSourceNames()

		Map<String, String> currentStates = new HashMap<String, String>();
		// Each enum constant has its own case, so a default branch is reached only if a constant
		// is added without a case here. Each default reports the same fallback string that the
		// matching setter picks for an unknown code.
		switch (currentSessionLog) {
		case LOGGED_OUT:
			currentStates.put(SESSION_STATE, SESSION_LOGGED_OUT);
			break;
		case LOGGED_IN:
			currentStates.put(SESSION_STATE, SESSION_LOGGED_IN);
			break;
		default:
			currentStates.put(SESSION_STATE, SESSION_LOGGED_OUT);
			break;
		}

		switch (currentConnection) {
		case NOK:
			currentStates.put(CURRENT_CONNECTION_STATE, CONNECTION_NOK);
			break;
		case OK:
			currentStates.put(CURRENT_CONNECTION_STATE, CONNECTION_OK);
			break;
		default:
			currentStates.put(CURRENT_CONNECTION_STATE, CONNECTION_NOK);
			break;
		}

		switch (currentProjectManagement) {
		case NOT_MANAGED_BY_SERVER:
			currentStates.put(CURRENT_PROJECT_MANAGEMENT_STATE, PROJECT_NOT_MANAGED_BY_SERVER);
			break;
		case MANAGED_BY_SERVER:
			currentStates.put(CURRENT_PROJECT_MANAGEMENT_STATE, PROJECT_MANAGED_BY_SERVER);
			break;
		default:
			currentStates.put(CURRENT_PROJECT_MANAGEMENT_STATE, PROJECT_NOT_MANAGED_BY_SERVER);
			break;
		}

		switch (currentResourceMembership) {
		case NOT_IN_SESSION:
			currentStates.put(CURRENT_RESOURCE_SESSION_STATE, RESOURCE_NOT_IN_SESSION);
			break;
		case IN_SESSION:
			currentStates.put(CURRENT_RESOURCE_SESSION_STATE, RESOURCE_IN_SESSION);
			break;
		default:
			currentStates.put(CURRENT_RESOURCE_SESSION_STATE, RESOURCE_NOT_IN_SESSION);
			break;
		}

		switch (currentGranuleLock) {
		case LOCK_NONE:
			currentStates.put(CURRENT_GRANULE_LOCK_STATE, GRANULE_LOCK_NONE);
			break;
		case UNLOCKED:
			currentStates.put(CURRENT_GRANULE_LOCK_STATE, GRANULE_UNLOCKED);
			break;
		case LOCKED_BY_USER:
			currentStates.put(CURRENT_GRANULE_LOCK_STATE, GRANULE_LOCKED_BY_USER);
			break;
		case LOCKED_BY_ANOTHER_USER:
			currentStates.put(CURRENT_GRANULE_LOCK_STATE, GRANULE_LOCKED_BY_ANOTHER_USER);
			break;
		default:
			currentStates.put(CURRENT_GRANULE_LOCK_STATE, GRANULE_LOCK_NONE);
			break;
		}

		// A new map is built on every call, so a caller may keep or change it without touching
		// this provider's fields.
		return currentStates;
	}

	/**
	 * Keep this list in step with the keys getCurrentState puts in its map.
	 */
	public String[] getProvidedSourceNames() {
		// Return the names of the sources for which this provider provides state
		// information.
		return new String[] { SESSION_STATE, CURRENT_CONNECTION_STATE, CURRENT_PROJECT_MANAGEMENT_STATE,
				CURRENT_RESOURCE_SESSION_STATE, CURRENT_GRANULE_LOCK_STATE };
	}

	public void setCurrentSessionLog(int currentSessionLog) {
		// Codes are compared, not constants, so repeating the stored code fires nothing. Any code
		// other than 1 is stored as LOGGED_OUT. Example: passing 5 while logged in stores
		// LOGGED_OUT and fires sessionLoggedOut. Passing 5 while already logged out fires again,
		// because 5 never equals the stored 0.
		if (this.currentSessionLog.getValue() != currentSessionLog) {

			String currentSessionState = null;

			if (currentSessionLog == LogState.LOGGED_IN.getValue()) {
				this.currentSessionLog = LogState.LOGGED_IN;
				currentSessionState = SESSION_LOGGED_IN;
			} else {
				this.currentSessionLog = LogState.LOGGED_OUT;
				currentSessionState = SESSION_LOGGED_OUT;
			}
			// ISources.WORKBENCH is the priority passed with the change; listeners get the same
			// string that getCurrentState would now report for SESSION_STATE.
			fireSourceChanged(ISources.WORKBENCH, SESSION_STATE, currentSessionState);

		}
	}

	public LogState getCurrentSessionState() {
		return currentSessionLog;
	}

	/**
	 * Same pattern as setCurrentSessionLog: only code 1 maps to OK, every other code maps to NOK,
	 * and an event fires only when the code differs from the stored value.
	 */
	public void setCurrentConnectionState(int currentConnection) {
		if (this.currentConnection.getValue() != currentConnection) {
			String currentConnectionState = null;

			if (currentConnection == ConnectionState.OK.getValue()) {
				this.currentConnection = ConnectionState.OK;
				currentConnectionState = CONNECTION_OK;
			} else {
				this.currentConnection = ConnectionState.NOK;
				currentConnectionState = CONNECTION_NOK;
			}

			fireSourceChanged(ISources.WORKBENCH, CURRENT_CONNECTION_STATE, currentConnectionState);
		}
	}

	public ConnectionState getCurrentConnectionState() {
		return currentConnection;
	}

	/**
	 * Only code 1 selects MANAGED_BY_SERVER; every other code selects NOT_MANAGED_BY_SERVER and
	 * reports projectNotManagedByServer.
	 */
	public void setCurrentProjectManagement(int currentProjectManagement) {

		if (this.currentProjectManagement.getValue() != currentProjectManagement) {
			String currentProjectManagementState = null;
			if (currentProjectManagement == ManagementState.MANAGED_BY_SERVER.getValue()) {
				this.currentProjectManagement = ManagementState.MANAGED_BY_SERVER;
				currentProjectManagementState = PROJECT_MANAGED_BY_SERVER;
			} else {
				this.currentProjectManagement = ManagementState.NOT_MANAGED_BY_SERVER;
				currentProjectManagementState = PROJECT_NOT_MANAGED_BY_SERVER;
			}

			fireSourceChanged(ISources.WORKBENCH, CURRENT_PROJECT_MANAGEMENT_STATE, currentProjectManagementState);
		}

	}

	public ManagementState getCurrentProjectManagementState() {
		return currentProjectManagement;
	}

	/**
	 * Drives CURRENT_RESOURCE_SESSION_STATE: code 1 selects IN_SESSION, and any other code selects
	 * NOT_IN_SESSION.
	 */
	public void setCurrentResourceMembership(int currentResourceMembership) {
		if (this.currentResourceMembership.getValue() != currentResourceMembership) {
			String currentResourceSessionState = null;

			if (currentResourceMembership == SessionMembership.IN_SESSION.getValue()) {
				this.currentResourceMembership = SessionMembership.IN_SESSION;
				currentResourceSessionState = RESOURCE_IN_SESSION;
			} else {
				this.currentResourceMembership = SessionMembership.NOT_IN_SESSION;
				currentResourceSessionState = RESOURCE_NOT_IN_SESSION;
			}

			fireSourceChanged(ISources.WORKBENCH, CURRENT_RESOURCE_SESSION_STATE, currentResourceSessionState);
		}
	}

	public SessionMembership getCurrentResourceMembership() {
		return currentResourceMembership;
	}

	public LockState getCurrentResourceLockState() {
		return currentResourceLock;
	}

	/**
	 * Four-way mapping, checked in the order LOCKED_BY_USER (2), LOCKED_BY_ANOTHER_USER (3),
	 * UNLOCKED (1); 0 and every unknown code fall through to LOCK_NONE. Example: stored UNLOCKED
	 * (1) and argument 3 differ, so the second branch stores LOCKED_BY_ANOTHER_USER and fires
	 * granuleLockedByAnotherUser.
	 */
	public void setCurrentGranuleLock(int currentGranuleLock) {
		if (this.currentGranuleLock.getValue() != currentGranuleLock) {
			String currentModelLockState = null;

			if (currentGranuleLock == LockState.LOCKED_BY_USER.getValue()) {
				this.currentGranuleLock = LockState.LOCKED_BY_USER;
				currentModelLockState = GRANULE_LOCKED_BY_USER;
			} else if (currentGranuleLock == LockState.LOCKED_BY_ANOTHER_USER.getValue()) {
				this.currentGranuleLock = LockState.LOCKED_BY_ANOTHER_USER;
				currentModelLockState = GRANULE_LOCKED_BY_ANOTHER_USER;
			} else if (currentGranuleLock == LockState.UNLOCKED.getValue()) {
				this.currentGranuleLock = LockState.UNLOCKED;
				currentModelLockState = GRANULE_UNLOCKED;
			} else {
				this.currentGranuleLock = LockState.LOCK_NONE;
				currentModelLockState = GRANULE_LOCK_NONE;
			}

			fireSourceChanged(ISources.WORKBENCH, CURRENT_GRANULE_LOCK_STATE, currentModelLockState);
		}
	}

	public LockState getCurrentGranuleLockState() {
		return currentGranuleLock;
	}

	@Override
	public String toString() {
		return "";
	}

	/**
	 * The int values are the codes that setCurrentConnectionState accepts; changing them changes
	 * what callers must pass.
	 */
	public enum ConnectionState {
		NOK(0), OK(1);

		private int value;

		ConnectionState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Codes accepted by setCurrentProjectManagement; only 1 is matched explicitly.
	 */
	public enum ManagementState {
		NOT_MANAGED_BY_SERVER(0), MANAGED_BY_SERVER(1);

		private int value;

		ManagementState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Codes accepted by setCurrentResourceMembership; only 1 is matched explicitly.
	 */
	public enum SessionMembership {
		NOT_IN_SESSION(0), IN_SESSION(1);

		private int value;

		SessionMembership(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Codes 0 to 3, typing both lock fields; setCurrentGranuleLock maps any code outside 1 to 3 to
	 * LOCK_NONE.
	 */
	public enum LockState {
		LOCK_NONE(0), UNLOCKED(1), LOCKED_BY_USER(2), LOCKED_BY_ANOTHER_USER(3);

		private int value;

		LockState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Codes accepted by setCurrentSessionLog; 1 means logged in, and any other code is treated as
	 * logged out.
	 */
	public enum LogState {
		LOGGED_OUT(0), LOGGED_IN(1);

		private int value;

		LogState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
