package se.solrero.custSkanska;

// SKELETON: compile placeholder, to be written for real
public class PowerConnection {
	public String powerConnectionStatus() { throw new UnsupportedOperationException(); }
}
