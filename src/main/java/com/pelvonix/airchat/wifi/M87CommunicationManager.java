/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.pelvonix.airchat.wifi;

public class M87CommunicationManager {}
