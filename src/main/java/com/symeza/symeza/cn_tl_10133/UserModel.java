/*
 * Holds the signed-in user: key, user type and vehicle type come from the constructor, and only
 * the key can be changed afterwards. Current and previous coordinates are stored as text, as are
 * the task ID, type and status. All of these start null and stay null until set.
 */
package com.symeza.symeza.cn_tl_10133;

/**
 * The signed-in user. User type 2 is a driver.
 */
public class UserModel {
	
	private String key;
	private int userType;
	private String vehicleType;
	private String myLatitude;
	private String myLongitude;
	private String myOldLatitude;
	private String myOldLongitude;
	private String v2TaskID;
	private String v2TaskType;
	private String v2TaskStatus;
	
	/**
	 * Only these three fields are set here; position and task fields start null.
	 */
	public UserModel(String key, int userType, String vehicleType) {
		this.key = key;
		this.userType = userType;
		this.vehicleType = vehicleType;
	}
	
	public String getKey() {
		return key;
	}
	
	/**
	 * EventsTest expects an invalid-key reply to set this to an empty string while userModel
	 * itself stays non-null.
	 */
	public void setKey(String key) {
		this.key = key;
	}
	
	public int getUserType() {
		return userType;
	}
	
	public String getVehicleType() {
		return vehicleType;
	}
	
	public String getMyLatitude() {
		return myLatitude;
	}
	
	public void setMyLatitude(String myLatitude) {
		this.myLatitude = myLatitude;
	}
	
	public String getMyLongitude() {
		return myLongitude;
	}
	
	public void setMyLongitude(String myLongitude) {
		this.myLongitude = myLongitude;
	}
	
	public String getMyOldLatitude() {
		return myOldLatitude;
	}
	
	public void setMyOldLatitude(String myOldLatitude) {
		this.myOldLatitude = myOldLatitude;
	}
	
	public String getMyOldLongitude() {
		return myOldLongitude;
	}
	
	public void setMyOldLongitude(String myOldLongitude) {
		this.myOldLongitude = myOldLongitude;
	}
	
	public String getV2TaskID() {
		return v2TaskID;
	}
	
	public void setV2TaskID(String v2TaskID) {
		this.v2TaskID = v2TaskID;
	}
	
	public String getV2TaskType() {
		return v2TaskType;
	}
	
	public void setV2TaskType(String v2TaskType) {
		this.v2TaskType = v2TaskType;
	}
	
	public String getV2TaskStatus() {
		return v2TaskStatus;
	}
	
	public void setV2TaskStatus(String v2TaskStatus) {
		this.v2TaskStatus = v2TaskStatus;
	}
	
	/**
	 * Resets the three task fields together; key and positions are kept.
	 */
	public void clearV2Status() {
		v2TaskID = null;
		v2TaskType = null;
		v2TaskStatus = null;
	}
}
