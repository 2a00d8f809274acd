package CaltaRia;

import java.util.Vector;

public class ProfileOperation implements FileOperation {

    // Constants
    public static final String OPERATION_NAME = "RSBProfileOperation";
    public final static String ADMIN_USERS_KEY = "admin_users";

    private String userName = null;
    private Vector adminUsers = new Vector();

    /**
     * Describe this tool's interface.
     *
     * @return A String description of the operation.
     */
    @Override
    public String describe() {
        StringBuilder ret = new StringBuilder();

        ret.append("<rsb:info");
        ret.append(" desc='Manages Sample profile settings.'>");

        ret.append("<ns prefix='profile' name='http://www.sample.example/ns?ProfileOps/v1'/>");
        ret.append("<input name=action desc='The action to be performed on the profile.' values='get, update, delete, replace, refresh' default='get' req='true'/>");
        ret.append("<input name=profile:* desc='The profile attribute to be manipulated.'/>");
        ret.append("<output name=profile:* desc='The profile as a result of the action.'/>");

        ret.append("</rsb:info>");

        return ret.toString();
    }

    /**
     * Runs the requested profile action.  Only "get" and "refresh" are supported.
     *
     * @param context The context for executing this instance of the tool.
     * @throws ExecException If the action is not supported.
     */
    @Override
    public void execute(ProcessContext context)
            throws ExecException {
        // Matching is case-insensitive because the action is lowercased first.
        String action = context.getInput("action").toLowerCase();

        // refresh returns before the profile store is opened.
        if (action.equals("refresh"))
            return;

        // Get the cache for this profile
        String folder = ((ScriptOperations) context).getSession().getConfig().dataFolder;
        ProfileStore store = new ProfileStore(folder);

        // Retrieve the list of admin users
        String adminUserNames = store.getValue(ADMIN_USERS_KEY);
        // The admin list is replaced only when the stored value is non-empty. Otherwise the list
        // from an earlier execute on this instance is kept.
        if (adminUserNames != null && adminUserNames.length() > 0) {
            adminUsers = StringUtil.splitTokens(adminUserNames, ",");
        }

        // Process the action
        if (action.equals("get"))
            store.writeTo(context);
        else {
            throw new ExecException("rsb:profile", "Sample profile entries cannot be modified.");
        }
    }

    /**
     * Null when there is no current trace or the trace has no user name.
     */
    private String getCurrentUserName() {
        String userName = null;

        // tolerate a trace object
        Trace trace = ContextHolder.currentTrace();

        if (trace != null) {
            if (trace.hasUserName()) {
                userName = trace.getUserName();
            }
        }

        return userName;
    }

    /**
     * Exact, case-sensitive match against the admin list. A null name matches nothing.
     */
    private boolean isAdminUser(String userName) {
        for (int i = 0; i < adminUsers.size(); i++) {
            if (((String) adminUsers.elementAt(i)).equals(userName))
                return (true);
        }

        return (false);
    }
}
