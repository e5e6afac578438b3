/*
 * Binds each role to a fixed set of Permission values chosen where the constant is declared, and
 * derives strings from that set. Every constant passes Permission arguments, so one of the two
 * Permission constructors always fills permissions. getDefaultPermission returns that set.
 * getDefaultPrivilege turns it into sorted strings plus "Role:" tags, and getCrowdRoleName gives
 * the tag for the role itself without the "Role:" prefix. roleCreateFromQRole goes the other way,
 * from a constant's name back to the constant.
 */
package biz.teldeno.webmetrics.core.security;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.TreeSet;

/**
 * The customer role_ markers line up with the tags from getDefaultPrivilege: role_customerReadOnly
 * is in all six roles that get "Role:Customer:Read", and role_customerAdmin is in the three that
 * get "Role:Customer:Admin".
 */
public enum Role {

	/**
	 * Holds 62 permissions: all 58 home_, ts_, mon_, lt_, rum_ and alt_ values, plus four role_
	 * markers. It is the only constant with home_assignUserRole. It does not hold
	 * role_teldenoMasquerade or the four Teldeno team markers.
	 */
	SuperUser (
			// Home permissions
			Permission.home_buyMon,
			Permission.home_buyLT,
			Permission.home_modifyCC,
			Permission.home_updateCC,
			Permission.home_editAccount,
			Permission.home_createSubAccount,
			Permission.home_editSubAccount,
			Permission.home_deleteSubAccount,
			Permission.home_changeEnterpriseFlag,
			Permission.home_createUser,
			Permission.home_editUser,
			Permission.home_assignUserRole,
			Permission.home_deleteUser,
			Permission.home_resetUserPassword,
			Permission.home_editOwnEmailSubscription,
			Permission.home_editAllEmailSubscriptions,
			Permission.home_useAdminTab,
			Permission.home_masqueradeAsUser,
			
			// TS permissions
			Permission.ts_createScript,
			Permission.ts_deleteScript,
			Permission.ts_editScript,
			Permission.ts_createFile,
			
			// Mon permissions
			Permission.mon_createMon,
			Permission.mon_deleteMon,
			Permission.mon_editMon,
			Permission.mon_turnOnOff,
			Permission.mon_createReport,
			Permission.mon_deleteReport,
			Permission.mon_editReport,
			Permission.mon_createMaintWin,
			Permission.mon_deleteMaintWin,
			Permission.mon_editMaintWin,
			Permission.mon_createPrivateAgent,
			Permission.mon_deletePrivateAgent,
			Permission.mon_editPrivateAgent,
			
			// LT permissions
			Permission.lt_createLT,
			Permission.lt_deleteLT,
			Permission.lt_editLT,
			Permission.lt_controlLT,
			Permission.lt_upgrade,
			Permission.lt_editGraph,
			Permission.lt_editAdminTab,
			Permission.lt_createScript,
			
			// RUM permissions
			Permission.rum_editPreferences,
			
			// Alt permissions
			Permission.alt_createPolicy,
			Permission.alt_deletePolicy,
			Permission.alt_editPolicyInfo,
			Permission.alt_editPolicyRecipients,
			Permission.alt_editPolicyRules,
			Permission.alt_editPolicyScript,
			Permission.alt_editFeeds,
			Permission.alt_createGroups,
			Permission.alt_deleteGroups,
			Permission.alt_editGroups,
			Permission.alt_createEscalations,
			Permission.alt_deleteEscalations,
			Permission.alt_editEscalations,
			Permission.alt_editDataFiles,
			
			Permission.role_teldenoAdmin,			
			Permission.role_teldenoReadOnly,
			Permission.role_customerAdmin,
			Permission.role_customerReadOnly
			
			),

	/**
	 * Same grants as SuperUser minus home_assignUserRole and role_customerAdmin; SuperUser also
	 * lacks role_teldenoMasquerade.
	 */
	TeldenoAdmin (
			
			// Home permissions
			Permission.home_buyMon,
			Permission.home_buyLT,
			Permission.home_modifyCC,
			Permission.home_updateCC,
			Permission.home_editAccount,
			Permission.home_createSubAccount,
			Permission.home_editSubAccount,
			Permission.home_deleteSubAccount,
			Permission.home_changeEnterpriseFlag,
			Permission.home_createUser,
			Permission.home_editUser,
			Permission.home_deleteUser,
			Permission.home_resetUserPassword,
			Permission.home_editOwnEmailSubscription,
			Permission.home_editAllEmailSubscriptions,
			Permission.home_useAdminTab,
			Permission.home_masqueradeAsUser,
			
			// TS permissions
			Permission.ts_createScript,
			Permission.ts_deleteScript,
			Permission.ts_editScript,
			Permission.ts_createFile,
			
			// Mon permissions
			Permission.mon_createMon,
			Permission.mon_deleteMon,
			Permission.mon_editMon,
			Permission.mon_turnOnOff,
			Permission.mon_createReport,
			Permission.mon_deleteReport,
			Permission.mon_editReport,
			Permission.mon_createMaintWin,
			Permission.mon_deleteMaintWin,
			Permission.mon_editMaintWin,
			Permission.mon_createPrivateAgent,
			Permission.mon_deletePrivateAgent,
			Permission.mon_editPrivateAgent,
			
			// LT permissions
			Permission.lt_createLT,
			Permission.lt_deleteLT,
			Permission.lt_editLT,
			Permission.lt_controlLT,
			Permission.lt_upgrade,
			Permission.lt_editGraph,
			Permission.lt_editAdminTab,
			Permission.lt_createScript,		
			
			// RUM permissions
			Permission.rum_editPreferences,
			
			// Alt permissions
			Permission.alt_createPolicy,
			Permission.alt_deletePolicy,
			Permission.alt_editPolicyInfo,
			Permission.alt_editPolicyRecipients,
			Permission.alt_editPolicyRules,
			Permission.alt_editPolicyScript,
			Permission.alt_editFeeds,
			Permission.alt_createGroups,
			Permission.alt_deleteGroups,
			Permission.alt_editGroups,
			Permission.alt_createEscalations,
			Permission.alt_deleteEscalations,
			Permission.alt_editEscalations,
			Permission.alt_editDataFiles,
			
			Permission.role_teldenoAdmin,
			Permission.role_teldenoReadOnly,
			Permission.role_customerAdmin,
			Permission.role_customerReadOnly
			
			),

	/**
	 * Unlike TeldenoAdmin, has role_teldenoMasquerade instead of role_teldenoAdmin and
	 * role_customerAdmin, and lacks lt_editAdminTab.
	 */
	TeldenoReadOnlyMasquerade (
			
			// Home permissions
			Permission.home_buyMon,
			Permission.home_buyLT,
			Permission.home_modifyCC,
			Permission.home_updateCC,
			Permission.home_editAccount,
			Permission.home_createSubAccount,
			Permission.home_editSubAccount,
			Permission.home_deleteSubAccount,
			Permission.home_changeEnterpriseFlag,
			Permission.home_createUser,
			Permission.home_editUser,
			Permission.home_deleteUser,
			Permission.home_resetUserPassword,
			Permission.home_editOwnEmailSubscription,
			Permission.home_editAllEmailSubscriptions,
			Permission.home_useAdminTab,
			Permission.home_masqueradeAsUser,
			
			// TS permissions
			Permission.ts_createScript,
			Permission.ts_deleteScript,
			Permission.ts_editScript,
			Permission.ts_createFile,
			
			// Mon permissions
			Permission.mon_createMon,
			Permission.mon_deleteMon,
			Permission.mon_editMon,
			Permission.mon_turnOnOff,
			Permission.mon_createReport,
			Permission.mon_deleteReport,
			Permission.mon_editReport,
			Permission.mon_createMaintWin,
			Permission.mon_deleteMaintWin,
			Permission.mon_editMaintWin,
			Permission.mon_createPrivateAgent,
			Permission.mon_deletePrivateAgent,
			Permission.mon_editPrivateAgent,
			
			// LT permissions
			Permission.lt_createLT,
			Permission.lt_deleteLT,
			Permission.lt_editLT,
			Permission.lt_controlLT,
			Permission.lt_upgrade,
			Permission.lt_editGraph,
			Permission.lt_createScript,		
			
			// RUM permissions
			Permission.rum_editPreferences,
			
			// Alt permissions
			Permission.alt_createPolicy,
			Permission.alt_deletePolicy,
			Permission.alt_editPolicyInfo,
			Permission.alt_editPolicyRecipients,
			Permission.alt_editPolicyRules,
			Permission.alt_editPolicyScript,
			Permission.alt_editFeeds,
			Permission.alt_createGroups,
			Permission.alt_deleteGroups,
			Permission.alt_editGroups,
			Permission.alt_createEscalations,
			Permission.alt_deleteEscalations,
			Permission.alt_editEscalations,
			Permission.alt_editDataFiles,
			
			Permission.role_teldenoMasquerade,
			Permission.role_teldenoReadOnly,
			Permission.role_customerReadOnly
			
			),		

	/**
	 * Holds five permissions: the three sub-account home actions, role_teldenoReadOnly and
	 * role_customerReadOnly. It has no ts_, mon_, lt_, rum_ or alt_ action.
	 */
	TeldenoReadOnly (
			
			// Home Permission
			Permission.home_createSubAccount,
			Permission.home_editSubAccount,
			Permission.home_deleteSubAccount,
			
			Permission.role_teldenoReadOnly,
			Permission.role_customerReadOnly

			),
			
	/**
	 * Holds 57 permissions. Compared with SuperUser, it lacks home_assignUserRole,
	 * home_useAdminTab, home_masqueradeAsUser and the Teldeno role_ markers, but it keeps all ts_,
	 * mon_, lt_, rum_ and alt_ actions.
	 */
	CustomerAdmin (
			
			// Home permissions
			Permission.home_buyMon,
			Permission.home_buyLT,
			Permission.home_modifyCC,
			Permission.home_updateCC,
			Permission.home_editAccount,
			Permission.home_createSubAccount,
			Permission.home_editSubAccount,
			Permission.home_deleteSubAccount,
			Permission.home_changeEnterpriseFlag,
			Permission.home_createUser,
			Permission.home_editUser,
			Permission.home_deleteUser,
			Permission.home_resetUserPassword,
			Permission.home_editOwnEmailSubscription,
			Permission.home_editAllEmailSubscriptions,
			
			// TS permissions
			Permission.ts_createScript,
			Permission.ts_deleteScript,
			Permission.ts_editScript,
			Permission.ts_createFile,
			
			// Mon permissions
			Permission.mon_createMon,
			Permission.mon_deleteMon,
			Permission.mon_editMon,
			Permission.mon_turnOnOff,
			Permission.mon_createReport,
			Permission.mon_deleteReport,
			Permission.mon_editReport,
			Permission.mon_createMaintWin,
			Permission.mon_deleteMaintWin,
			Permission.mon_editMaintWin,
			Permission.mon_createPrivateAgent,
			Permission.mon_deletePrivateAgent,
			Permission.mon_editPrivateAgent,
			
			// LT permissions
			Permission.lt_createLT,
			Permission.lt_deleteLT,
			Permission.lt_editLT,
			Permission.lt_controlLT,
			Permission.lt_upgrade,
			Permission.lt_editGraph,
			Permission.lt_editAdminTab,
			Permission.lt_createScript,		
			
			// RUM permissions
			Permission.rum_editPreferences,
			
			// Alt permissions
			Permission.alt_createPolicy,
			Permission.alt_deletePolicy,
			Permission.alt_editPolicyInfo,
			Permission.alt_editPolicyRecipients,
			Permission.alt_editPolicyRules,
			Permission.alt_editPolicyScript,
			Permission.alt_editFeeds,
			Permission.alt_createGroups,
			Permission.alt_deleteGroups,
			Permission.alt_editGroups,
			Permission.alt_createEscalations,
			Permission.alt_deleteEscalations,
			Permission.alt_editEscalations,
			Permission.alt_editDataFiles,
			
			Permission.role_customerAdmin,
			Permission.role_customerReadOnly
			
			),

	/**
	 * With a single argument, Java picks Role(Permission) rather than the varargs constructor, so
	 * this constant also sets permit.
	 */
	CustomerReadOnly (
			
			Permission.role_customerReadOnly

			),
			
	/**
	 * Like the next three constants, it holds only its own role_ marker. getDefaultPrivilege gives
	 * it one Teldeno tag of its own and no Customer tag.
	 */
	TeldenoNetops (

			Permission.role_teldenoNetops

			),
			
	TeldenoEngineering (

			Permission.role_teldenoEngineering

			),		
			
	TeldenoSupport (

			Permission.role_teldenoSupport

			),
			
	TeldenoProServe (

			Permission.role_teldenoProServe

			),
			/**
			 * A new constant also needs a branch in getDefaultPrivilege and one in
			 * getCrowdRoleName; otherwise it gets no "Role:" tag and a null name.
			 */
			;

	private String value;
	
	private Permission permit;
	
	private Set<String> privileges;
	
	/**
	 * Filled by both Permission constructors and read by getDefaultPrivilege; getDefaultPermission
	 * hands out this same set.
	 */
	private Set<Permission> permissions;
	
	Role(String value) {
		this.value = value;
		this.privileges = Sets.newHashSet(value);
	}
	
	/**
	 * Java tries non-varargs overloads first, so this constructor serves every constant given
	 * exactly one Permission, such as CustomerReadOnly or TeldenoNetops. The set it builds is a
	 * mutable one-element HashSet.
	 */
	Role(Permission p) {
		this.permit = p;
		this.permissions = Sets.newHashSet(p);
	}
	
	public String getValue() {
		return value;
	}

	Role(String... perms) {
		this.privileges = Sets.newHashSet(perms);
	}

	/**
	 * Serves the constants with two or more arguments. Duplicate arguments collapse into one
	 * entry, and the HashSet keeps no declaration order.
	 */
	Role(Permission... perms) {
		this.permissions = Sets.newHashSet(perms);
	}

	/**
	 * Turns each permission into its enum name, then adds the "Role:" tags chosen by the branches
	 * below. The TreeSet sorts the strings, and uppercase sorts before lowercase. For
	 * CustomerReadOnly the result is {"Role:Customer:Read", "role_customerReadOnly"}, in that
	 * order.
	 */
	public Set<String> getDefaultPrivilege() {
		Set<String> privilegeSet = new TreeSet<String>();
		for (Permission p : this.permissions) {
			privilegeSet.add(p.toString());
		}
		// Role strings nest by rank, e.g. TeldenoAdmin adds Admin, Masquerade and Read for Teldeno
		// and Admin and Read for Customer.
		if (this.equals(SuperUser)) {
			privilegeSet.add("Role:Teldeno:SuperUser");
			privilegeSet.add("Role:Teldeno:Admin");
			privilegeSet.add("Role:Teldeno:Masquerade");
			privilegeSet.add("Role:Teldeno:Read");
			privilegeSet.add("Role:Customer:Admin");
			privilegeSet.add("Role:Customer:Read");
		} else if (this.equals(TeldenoAdmin)) {
			privilegeSet.add("Role:Teldeno:Admin");
			privilegeSet.add("Role:Teldeno:Masquerade");
			privilegeSet.add("Role:Teldeno:Read");
			privilegeSet.add("Role:Customer:Admin");
			privilegeSet.add("Role:Customer:Read");
		} else if (this.equals(TeldenoReadOnly)) {
			privilegeSet.add("Role:Teldeno:Read");
			privilegeSet.add("Role:Customer:Read");
		} else if (this.equals(TeldenoReadOnlyMasquerade)) {
			privilegeSet.add("Role:Teldeno:Masquerade");
			privilegeSet.add("Role:Teldeno:Read");
			privilegeSet.add("Role:Customer:Read");
		} else if (this.equals(CustomerAdmin)) {
			privilegeSet.add("Role:Customer:Admin");
			privilegeSet.add("Role:Customer:Read");
		} else if (this.equals(CustomerReadOnly)) {
			privilegeSet.add("Role:Customer:Read");
		} else if (this.equals(TeldenoNetops)) {
			privilegeSet.add("Role:Teldeno:Netops");
		} else if (this.equals(TeldenoEngineering)) {
			privilegeSet.add("Role:Teldeno:Engineering");
		} else if (this.equals(TeldenoSupport)) {
			privilegeSet.add("Role:Teldeno:Support");
		} else if (this.equals(TeldenoProServe)) {
			privilegeSet.add("Role:Teldeno:ProServe");
		}
		// A new TreeSet is built on every call, so callers can change it without affecting the
		// role.
		return privilegeSet;
	}

	/**
	 * Returns the field itself, not a copy, so a change made by one caller is seen by every later
	 * caller and by getDefaultPrivilege.
	 */
	public Set<Permission> getDefaultPermission() {
		return this.permissions;
	}


	/**
	 * Matches the trimmed argument against each constant's name, case-sensitively. " CustomerAdmin
	 * " gives CustomerAdmin, "customeradmin" gives null, and a null argument throws
	 * NullPointerException at role.trim().
	 */
	public static Role roleCreateFromQRole(String role) {
		for (Role r : Role.values()) {
			if (r.toString().trim().equals(role.trim())) {
				return r;
			}
		}
		return null;
	}
	
	/**
	 * Each branch returns the same text as the role's own "Role:" tag in getDefaultPrivilege with
	 * the prefix dropped. For example, TeldenoReadOnlyMasquerade gives "Teldeno:Masquerade".
	 */
	public String getCrowdRoleName() {
		if (this.equals(Role.SuperUser)) {
			return "Teldeno:SuperUser";
		}
		if (this.equals(Role.TeldenoAdmin)) {
			return "Teldeno:Admin";
		}
		if (this.equals(Role.TeldenoReadOnly)) {
			return "Teldeno:Read";
		}
		if (this.equals(Role.TeldenoReadOnlyMasquerade)) {
			return "Teldeno:Masquerade";
		}
		if (this.equals(Role.CustomerAdmin)) {
			return "Customer:Admin";
		}
		if (this.equals(Role.CustomerReadOnly)) {
			return "Customer:Read";
		} 
		if (this.equals(Role.TeldenoNetops)) {
			return "Teldeno:Netops";
		}
		if (this.equals(Role.TeldenoEngineering)) {
			return "Teldeno:Engineering";
		}				
		if (this.equals(Role.TeldenoSupport)) {
			return "Teldeno:Support";
		}		
		if (this.equals(Role.TeldenoProServe)) {
			return "Teldeno:ProServe";
		}	
		// Reached only by a constant with no branch above; every current constant has one.
		return null;
		
	}
}
