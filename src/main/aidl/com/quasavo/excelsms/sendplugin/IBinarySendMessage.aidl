package com.quasavo.excelsms.sendplugin;

interface IBinarySendMessage {
    boolean sendMultipartTextMessage(String destinationAddress, String scAddress, String text,
            String sentAction, int messageNo, int contactNo);
}
