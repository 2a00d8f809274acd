/*
 * Setting key names and their value strings for switching. Each key constant is followed by its
 * values: SwitchMode, SwitchStrategy and Replication, and then MasterSize with a default of 1.
 */
package CaltaRia;

final class SwitchSettingKeys {
	public static final String SWITCH_MODE = "SwitchMode";
	public static final String NONE = "none";
	public static final String FAILOVER = "failover";
	public static final String LOAD_BALANCE = "loadBalance";

	public static final String SWITCH_STRATEGY = "SwitchStrategy";
	public static final String SEQUENCE = "sequence";
	public static final String RANDOM = "random";
	public static final String BEST_RESPONSE = "bestResponse";

	public static final String REPLICATION = "Replication";
	public static final String TRUE_VALUE = "true";
	public static final String FALSE_VALUE = "false";
	public static final String MASTER_SIZE = "MasterSize";
	public static final int DEFAULT_MASTER_SIZE = 1;

}
