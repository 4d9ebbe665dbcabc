package com.pelvonix.airchat.routing.communication.mock;

public class MockEventBus {
}
