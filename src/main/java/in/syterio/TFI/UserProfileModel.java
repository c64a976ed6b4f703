/*
 * Holds one key/value text pair for a profile row.
 */
package in.syterio.TFI;

public class UserProfileModel {
	
	public String key;
	public String Value;
	
	public UserProfileModel(String key, String Value) {
		super();
		this.key = key;
		this.Value = Value;
	}
}
