package se.solrero.custSkanska;

// SKELETON: compile placeholder, to be written for real
public class NativeUpdate {
	public String autoUpdate(String url) { throw new UnsupportedOperationException(); }
}
