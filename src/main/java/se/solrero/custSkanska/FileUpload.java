package se.solrero.custSkanska;

// SKELETON: compile placeholder, to be written for real
public class FileUpload {
	public String upLoadBase64File(String filePath, String destinationUrl) { throw new UnsupportedOperationException(); }
}
