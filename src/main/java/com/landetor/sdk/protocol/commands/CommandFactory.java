/*
 * Rebuilds a saved command from JSON by matching its "event" value against each command class's ID
 * and handing the object to that class's JSON constructor. An unknown event name is logged and
 * gives null. A JSON object with no "event" key throws at the first read, the exception is
 * printed, and the result is also null.
 */
package com.landetor.sdk.protocol.commands;

import com.landetor.sdk.L;

import org.json.JSONObject;

public class CommandFactory {

    private static String TAG = "CommandFactory";


    public static Command create(JSONObject json) {
        try {
            // This read must come before any branch; without the key, control goes straight to the
            // catch.
            String id = json.getString("event");
            // Each branch relies on the class's ID matching the saved event name.
            // Subclass loaders catch their own errors, so a
            // known event with bad fields still yields a partly filled command, not null.
            if (id.equals(AcquireCommand.ID))
                return new AcquireCommand(json);
            else if (id.equals(AdvActionCommand.ID))
                return new AdvActionCommand(json);
            else if (id.equals(ConsumeCommand.ID))
                return new ConsumeCommand(json);
            else if (id.equals(ConvertingCommand.ID))
                return new ConvertingCommand(json);
            else if (id.equals(ErrorCommand.ID))
                return new ErrorCommand(json);
            else if (id.equals(ExtAdActionCommand.ID))
                return new ExtAdActionCommand(json);
            else if (id.equals(ExternalIDCommand.ID))
                return new ExternalIDCommand(json);
            else if (id.equals(InstallReferrerCommand.ID))
                return new InstallReferrerCommand(json);
            else if (id.equals(LoginCommand.ID))
                return new LoginCommand(json);
            else if (id.equals(ProfileCommand.ID))
                return new ProfileCommand(json);
            else if (id.equals(PushDeliveredCommand.ID))
                return new PushDeliveredCommand(json);
            else if (id.equals(PushReactedCommand.ID))
                return new PushReactedCommand(json);
            else if (id.equals(ReceiptCommand.ID))
                return new ReceiptCommand(json);
            else if (id.equals(TokenCommand.ID))
                return new TokenCommand(json);
            else if (id.equals(PurchaseCommand.ID))
                return new PurchaseCommand(json);
            else {
                // Reached for any event name not listed above; the caller gets null and must
                // handle it.
                L.e(TAG, "Command not found: " + id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
