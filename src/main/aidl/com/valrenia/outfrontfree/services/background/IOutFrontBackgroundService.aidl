package com.valrenia.outfrontfree.services.background;

// The binder interface of OutFrontBackgroundService; onBind returns it as an anonymous Stub.
interface IOutFrontBackgroundService {
	void init();
	void destroy();
	void startMonitoringLocation();
	void stopMonitoringLocation();
	void startMonitoringHeartRate();
	void stopMonitoringHeartRate();
	double startTracking(String activity_type, String status, String tags);
	void setAcquiringForTrackFromWidget(boolean acquiring);
	boolean isAcquiringForTrackFromWidget();
	void setTrackFromWidget(boolean track_from_widget);
	boolean isTrackFromWidget();
	double continueTracking(int activity_id);
	int stopTracking();
	void pauseTracking(boolean alert);
	double resumeTracking(boolean alert);
	boolean getPaused();
	boolean getAutoPaused();
	double getPausedTime();
	boolean getMoving();
	double getStartTime();
	int isTracking();
	int getTrackId();
	String getTitle();
	String getActivityType();
	String getActivityStatus();
	String[] getTags();
	double getDistance();
	double getLatitude();
	double getLongitude();
	double getAltitude();
	double getFirstAltitude();
	double getTimestamp();
	double getSpeed();
	double getTopSpeed();
	double getAscent();
	double getDescent();
	double getDirection();
	int getCaloriesPerHour();
	int getCalories();
	int getActivityLocationCount();
	void addAPIRequest(String id, String url, in List<String> keys, in List<String> values, int type);
	String getAPIRequestReply(String replyId);
	void removeAPIRequestsOfType(int type);
}
