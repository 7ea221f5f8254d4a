/*
 * Public-field holder that pairs an online flag with the last online time.
 */
package dalrebex.partner.Models;

public class UserOnlineStatus {

    public boolean isOnline;

    public long lastOnlineTime;

}
