package se.solrero.custSkanska;

// SKELETON: compile placeholder, to be written for real
public class KeyBoard {
	public String showKeyBoard() { throw new UnsupportedOperationException(); }
	public String hideKeyBoard() { throw new UnsupportedOperationException(); }
}
