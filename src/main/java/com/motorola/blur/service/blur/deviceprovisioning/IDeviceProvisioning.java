/*
 * Declares only the request_type enum, which MMApiProvisionService uses to choose between creating
 * a device and logging an existing one in.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

/**
 * Device provisioning with the cloud: the kinds of request that create a device or log it in.
 */
public interface IDeviceProvisioning {
    public enum request_type {
        /** a new device: POST to the devices collection */
        create_device,
        /** log in an existing device: PUT to the device */
        update_device
    }
}
