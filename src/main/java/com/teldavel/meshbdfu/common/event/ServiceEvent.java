/*
 * Empty class with no fields or methods, so an instance carries only its type.
 */
package com.teldavel.meshbdfu.common.event;

public class ServiceEvent {
}
