/*
 * Names every action a user may be granted: home_, ts_, mon_, lt_, rum_ and alt_ actions, plus
 * role_ markers. Role constants list these values, RequirePermission takes one per method, and
 * Role.getDefaultPrivilege turns each value into its plain name, so renaming a constant changes
 * the strings it produces.
 */
package biz.teldeno.webmetrics.core.security;

public enum Permission {
	home_buyMon,
	home_buyLT,
	home_modifyCC,
	home_updateCC,
	home_editAccount,
	home_createSubAccount,
	home_editSubAccount,
	home_deleteSubAccount,
	home_changeEnterpriseFlag,
	home_createUser,
	home_editUser,
	home_assignUserRole,
	home_deleteUser,
	home_resetUserPassword,
	home_editOwnEmailSubscription,
	home_editAllEmailSubscriptions,
	home_useAdminTab,
	home_masqueradeAsUser,

	ts_createScript,
	ts_deleteScript,
	ts_editScript,
	ts_createFile,

	mon_createMon,
	mon_deleteMon,
	mon_editMon,
	mon_turnOnOff,
	mon_createReport,
	mon_deleteReport,
	mon_editReport,
	mon_createMaintWin,
	mon_deleteMaintWin,
	mon_editMaintWin,
	mon_createPrivateAgent,
	mon_deletePrivateAgent,
	mon_editPrivateAgent,


	lt_createLT,
	lt_deleteLT,
	lt_editLT,
	lt_controlLT,
	lt_upgrade,
	lt_editGraph,
	lt_editAdminTab,
	lt_createScript,

	rum_editPreferences,
	
	alt_createPolicy,
	alt_deletePolicy,
	alt_editPolicyInfo,
	alt_editPolicyRecipients,
	alt_editPolicyRules,
	alt_editPolicyScript,
	alt_editFeeds,
	alt_createGroups,
	alt_deleteGroups,
	alt_editGroups,
	alt_createEscalations,
	alt_deleteEscalations,
	alt_editEscalations,
	alt_editDataFiles,
	
	/**
	 * Each Role constant holds at least one of these markers; role_teldenoMasquerade is held only
	 * by TeldenoReadOnlyMasquerade.
	 */
	role_teldenoAdmin,
	role_teldenoMasquerade,
	role_teldenoReadOnly,
	role_customerAdmin,
	role_customerReadOnly,
	role_teldenoNetops,
	role_teldenoEngineering,
	role_teldenoSupport,
	role_teldenoProServe,

}
