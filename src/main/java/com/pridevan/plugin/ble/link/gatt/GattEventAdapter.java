/*
 * Bridges event-processor callbacks to one GATT handler: an event that timed out or finished is
 * removed from the handler's mGattEventProcessor before the handler is told about it.
 */
package com.pridevan.plugin.ble.link.gatt;

import java.util.UUID;

class GattEventAdapter implements GattEventListener {

    final IBGattHandler handler;

    GattEventAdapter(IBGattHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onGattEventTimeout(GattEvent event) {
        // A null event is ignored; otherwise the timeout is posted to the handler with the event's
        // own status.
        if (event == null) {
            return;
        }
        this.handler.mGattEventProcessor.removeEvent(event);
        this.handler.postGattOperationTimeout(event.getStatus(), event);
    }

    @Override
    public void onCharacteristicEvent(GattEvent event, boolean delayTrigger) {
        CharacteristicStatus status;
        UUID serviceId;
        UUID characteristicId;
        // Without a delayed trigger the event is removed and the handler moves on to its next
        // queued GATT event. With one, only DisableDone, EnableDone and ReadDone are removed and
        // reported; events with other statuses stay in the processor.
        if (!delayTrigger) {
            this.handler.mGattEventProcessor.removeEvent(event);
            this.handler.handleNextBluetoothGattEvent();
        } else if (event != null) {
            serviceId = event.getServiceId();
            characteristicId = event.getCharacteristicId();
            status = event.getStatus();

            if (CharacteristicStatus.DisableDone == status
            || CharacteristicStatus.EnableDone == status
            || CharacteristicStatus.ReadDone == status) {
                this.handler.mGattEventProcessor.removeEvent(event);
                this.handler.callbackCharacteristicStatusChange(status, serviceId, characteristicId);
            }
        }
    }
}
