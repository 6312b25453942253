/*
 * Builder that collects a type and a phone number through chained setters and hands them to a new
 * MessageObject; fields never set stay null.
 */
package com.ralneza.autoregistration.CommandHandler;

public class MessageObjectBuilder {

    private String phoneNumber;
    private String type;

    public MessageObjectBuilder() {

    }
    public MessageObject createMessageObject(){
        return new MessageObject(type,phoneNumber);
    }

    public MessageObjectBuilder setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public MessageObjectBuilder setType(String type) {
        this.type = type;
        return this;
    }
}
