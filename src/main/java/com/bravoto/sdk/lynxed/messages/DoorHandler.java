/*
 * Lists panels, lists each panel's relays and opens a door through one relay, each as a single
 * request and reply. Data flows from one call to the next. PanelInfo objects from getPanels feed
 * getRelays, whose PanelRelay objects carry that panel and are what openDoor takes, reading the
 * relay name and the panel's IP address. A null reply or a parse error comes back as an empty list
 * or false, not as an exception.
 */
package com.bravoto.sdk.lynxed.messages;

import com.bravoto.lynx.protobuffers.Mobile;
import com.bravoto.lynx.protobuffers.ProtoBuffers;
import com.bravoto.sdk.lynxed.model.PanelInfo;
import com.bravoto.sdk.lynxed.model.PanelRelay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Panel, relay and door requests all go to vivoIp on MOBILITY_PORT; the panel address travels inside
 * the command, not as the destination.
 */
class DoorHandler {
    // region private variables
    private final String vivoIp;
    private final String desKey;

    /**
     * Created with the same desKey that each send also passes explicitly.
     */
    private final MessageSender messageSender;
    // endregion

    // region constructor
    public DoorHandler(String desKey, String vivoIp) {
        this.desKey = desKey;
        this.vivoIp = vivoIp;

        messageSender = new MessageSender(desKey);
    }
    // endregion

    // region public methods
    public List<PanelRelay> getRelays(PanelInfo panel) {
        // Stays empty on a null reply or a parse error, so an empty result does not tell a panel
        // with no relays apart from a failed request.
        List<PanelRelay> list = new ArrayList<>();

        ProtoBuffers.Message message = MessageFactory.createGetRelayCommand(panel.getIpAddress());
        // Waits for the reply before anything is parsed.
        byte[] response = messageSender.sendMessageWithResponse(vivoIp, MessageFactory.MOBILITY_PORT, message, desKey);

        if (response != null) {
            try {
                ProtoBuffers.Response responseMessage = MessageFactory.processMessageForResponse(response, Mobile.mobileGetRelaysResponse);
                Mobile.MobileGetRelaysResponse relaysResponse = responseMessage.getExtension(Mobile.mobileGetRelaysResponse);
                for (String tag : relaysResponse.getRelayTagsList()) {
                    // Every relay built here shares the same panel instance that was passed in.
                    list.add(new PanelRelay(tag, panel));
                }
            } catch (IOException e) {
                android.util.Log.e("DoorHandler", "### Error parsing incoming protobuffer  while getting available relays");
                android.util.Log.e("DoorHandler", "Exception: " + e.getLocalizedMessage());
            }
        }
        return list;
    }

    public List<PanelInfo> getPanels() {
        List<PanelInfo> list = new ArrayList<>();

        ProtoBuffers.Message message = MessageFactory.createListPanelsCommand();
        byte[] response = messageSender.sendMessageWithResponse(vivoIp, MessageFactory.MOBILITY_PORT, message, desKey);

        if (response != null) {
            try {
                ProtoBuffers.Response responseMessage = MessageFactory.processMessageForResponse(response, Mobile.listPanelsResponse);
                Mobile.ListPanelsResponse listPanelsResponse = responseMessage.getExtension(Mobile.listPanelsResponse);
                for (Mobile.PanelInfo panel : listPanelsResponse.getPanelsList()) {
                    // Only the IP address and name are copied from each protobuf panel into the
                    // model object.
                    list.add(new PanelInfo(panel.getIpAddress(), panel.getName()));
                }

            } catch (IOException e) {
                android.util.Log.e("DoorHandler", "### Error parsing incoming protobuffer while getting panel list");
                android.util.Log.e("DoorHandler", "Exception: " + e.getLocalizedMessage());
            }
        }
        return list;
    }

    public boolean openDoor(PanelRelay relay) {
        String name = relay.getName();
        String ipAddress = relay.getPanelInfo().getIpAddress();
        // Requires relay.getPanelInfo() to be non-null, since both the relay name and the panel IP
        // are read before anything is sent.
        ProtoBuffers.Message message = MessageFactory.createGetOpenDoorCommand(name, false, ipAddress);
        byte[] response = messageSender.sendMessageWithResponse(vivoIp, MessageFactory.MOBILITY_PORT, message, desKey);

        // Stays false unless a reply is parsed and its result field is true.
        boolean openResult = false;
        if (response != null) {
            try {
                ProtoBuffers.Response responseMessage = MessageFactory.processMessageForResponse(response, Mobile.mobileOpenDoorResponse);
                Mobile.MobileOpenDoorResponse openDoorResponse = responseMessage.getExtension(Mobile.mobileOpenDoorResponse);
                openResult = openDoorResponse.getResult();
            } catch (IOException e) {
                android.util.Log.e("DoorHandler", "### Error parsing incoming protobuffer while getting panel list");
                android.util.Log.e("DoorHandler", "Exception: " + e.getLocalizedMessage());
            }
        }
        return openResult;
    }
    // endregion

}
