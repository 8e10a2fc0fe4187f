package com.dalvitro.evoandroid.protocol

/** Which side of the wire a frame travels: host -> device, or device -> host. */
enum class Direction { HOST_TO_DEVICE, DEVICE_TO_HOST }
