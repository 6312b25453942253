package com.ralneza.autoregistration.CommandHandler;

/**
 * One queued command: the register type and the SIM number or message it carries.
 */
public class MessageObject {
    private final String type;
    private final String phoneNumber;

    public MessageObject(String type, String phoneNumber) {
        this.type = type;
        this.phoneNumber = phoneNumber;
    }

    public String getType() {
        return type;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
