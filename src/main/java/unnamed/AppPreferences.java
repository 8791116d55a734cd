/*
 * Persists app-wide flags, counters, sync timestamps and a few serialized values in one private
 * SharedPreferences file, behind a single lazily created instance. Every setter opens an editor,
 * writes one key and calls commit(), so the value is on disk before the setter returns. Every
 * getter reads the same key and falls back to a fixed default when the key is absent. The Facebook
 * friends list is kept as a Gson JSON string and parsed back into a list on read. clearAll() wipes
 * every key at once, after which each getter returns its default again.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.github.torvotia.asne.core.persons.SocialPerson;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * Each key is a string literal repeated in its getter and its setter, so both sides of a pair must
 * be changed together or they will read and write different entries.
 */
public class AppPreferences {

    /**
     * Opened once in the constructor; every read and write in this class goes through it.
     */
    private SharedPreferences prefs;
    /**
     * Used only for the friends list, both to serialize and to parse it.
     */
    private Gson gson;

    /**
     * Created on the first getInstance call and never reset afterwards.
     */
    private static AppPreferences instance;

    private AppPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app; renaming the file would leave previously saved
        // values behind under the old name.
        prefs = context.getSharedPreferences("MARKO_PREFS", Context.MODE_PRIVATE);
        gson = new Gson();
    }

    /**
     * Synchronized so that two threads calling at once cannot each create an instance. Only the
     * context passed on the first call is used; contexts passed later are ignored.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if(instance == null)
            instance = new AppPreferences(context);
        return instance;
    }

    public void setNameChanged(boolean isNameChanged){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IS_NAME_CHANGED", isNameChanged);
        // commit() writes synchronously and blocks the caller until the disk write finishes; the
        // other setters follow the same pattern.
        editor.commit();
    }

    public Boolean getNameChanged(){
        return prefs.getBoolean("IS_NAME_CHANGED", false);
    }

    public void setAiInfoDialogShown(boolean isAiInfoDialogShown){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("AI_INFO_DIALOG_SHOWN", isAiInfoDialogShown);
        editor.commit();
    }

    public Boolean getAiInfoDialogShown(){
        return prefs.getBoolean("AI_INFO_DIALOG_SHOWN", false);
    }

    public void setTaskSyncProblem(boolean isProblem){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IS_TASK_SYNC_PROBLEM", isProblem);
        editor.commit();
    }

    public Boolean getTaskSyncProblem(){
        return prefs.getBoolean("IS_TASK_SYNC_PROBLEM", false);
    }

    public void setNotificationRadius(int radius){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("NOTIFICATION_RADIUS", radius);
        editor.commit();
    }

    public int getNotificationRadius(){
        // Radius and frequency both return 4 until a value has been stored.
        return prefs.getInt("NOTIFICATION_RADIUS", 4);
    }

    public void setNotificationFrequency(int frequency){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("NOTIFICATION_FREQUENCY", frequency);
        editor.commit();
    }

    public int getNotificationFrequency(){
        return prefs.getInt("NOTIFICATION_FREQUENCY", 4);
    }

    public void setLoggedIn(boolean isLoggedIn){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IS_LOGGED_IN", isLoggedIn);
        editor.commit();
    }

    public boolean isLoggedIn(){
        return prefs.getBoolean("IS_LOGGED_IN", false);
    }

    public void setPhoneNumberDefaultRegionCode(String regionCode){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PHONE_NUMBER_DEFAULT_REGIONCODE", regionCode);
        editor.commit();
    }

    public String getPhoneNumberDefaultRegionCode(){
        // Returns the literal "ZZ" when no region code has been stored.
        return prefs.getString("PHONE_NUMBER_DEFAULT_REGIONCODE", "ZZ");
    }

    public String getContactsSyncDownDate() {
        // Before any value is stored this returns a fixed timestamp string, so callers always get
        // a non-null value in the same text form as the stored ones.
        return prefs.getString("CONTACTS_SYNC_DOWN_DATE", "2014-01-01 00:00:00");
    }

    public void setContactsSyncDownDate(String lastUpdate) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CONTACTS_SYNC_DOWN_DATE", lastUpdate);
        editor.commit();
    }

    public String getTasksSyncDownDate() {
        return prefs.getString("TASKS_SYNC_DOWN_DATE", "2014-01-01 00:00:00");
    }

    public void setTasksSyncDownDate(String lastUpdate) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TASKS_SYNC_DOWN_DATE", lastUpdate);
        editor.commit();
    }

    public Long getLocationOffNotificationDate() {
        // Returns 0 when no time has been stored; the primitive long is boxed on return.
        return prefs.getLong("LOCATION_OFF_NOTIFICATION_DATE", 0);
    }

    /**
     * The parameter is a boxed Long, so passing null throws NullPointerException when it is
     * unboxed for putLong.
     */
    public void setLocationOffNotificationDate(Long date) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LOCATION_OFF_NOTIFICATION_DATE", date);
        editor.commit();
    }

    public void setNotificationTimeoutsPlaceType(String placeType){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("NOTIFICATION_TIMEOUTS_PLACETYPE", placeType);
        editor.commit();
    }

    public void setNotificationTimeoutsPlace(String place){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("NOTIFICATION_TIMEOUTS_PLACE", place);
        editor.commit();
    }

    public String getNotificationTimeoutsPlaceType(){
        // Both timeout getters default to null, so callers must handle a missing value.
        return prefs.getString("NOTIFICATION_TIMEOUTS_PLACETYPE", null);
    }

    public String getNotificationTimeoutsPlace(){
        return prefs.getString("NOTIFICATION_TIMEOUTS_PLACE", null);
    }

    public boolean isMuted() {
        return prefs.getBoolean("MUTED", false);
    }

    public void setMuted(boolean isMuted){
        prefs.edit().putBoolean("MUTED", isMuted).commit();
    }

    public boolean isSkipped() {
        return prefs.getBoolean("SKIPPED", false);
    }

    public void setSkipped(boolean isSkipped){
        prefs.edit().putBoolean("SKIPPED", isSkipped).commit();
    }

    /**
     * Removes every key in this file, including login state, sync timestamps and tutorial flags;
     * afterwards isShowTutorial() is true again and the other flags are false.
     */
    public void clearAll(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    public void setFacebookFriends(ArrayList<SocialPerson> friends){
        // Overwrites the previous JSON with the whole list; Gson writes a null list as the text
        // null.
        prefs.edit().putString("FACEBOOK_FRIENDS", gson.toJson(friends)).commit();
    }

    public String getFacebookFriendsJson() {
        // Returns the raw stored JSON, or null if no list was ever saved.
        return prefs.getString("FACEBOOK_FRIENDS", null);
    }

    public ArrayList<SocialPerson> getFacebookFriends(){
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // SocialPerson objects rather than generic maps.
        Type type = new TypeToken<ArrayList<SocialPerson>>(){}.getType();
        // When the key is missing the JSON is null and Gson returns null, so callers can get null
        // rather than an empty list.
        ArrayList<SocialPerson> friends = gson.fromJson(prefs.getString("FACEBOOK_FRIENDS", null), type);
        return friends;
    }

    public void setCompletedTasksNum(int num){
        prefs.edit().putInt("COMPLETED_TASKS_NUM", num).commit();
    }

    public int getCompletedTasksNum(){
        return prefs.getInt("COMPLETED_TASKS_NUM", 0);
    }

    public String getFacebookEmail(){
        return prefs.getString("FACEBOOK_EMAIL", null);
    }

    public void setFacebookEmail(String email){
        prefs.edit().putString("FACEBOOK_EMAIL", email).commit();
    }

    public boolean isShowTutorial() {
        // Unlike the other flags this one defaults to true, so it reads as on until it is
        // explicitly set to false.
        return prefs.getBoolean("SHOW_TUTORIAL", true);
    }

    /**
     * The parameter is a boxed Boolean, so null throws NullPointerException on unboxing.
     */
    public void setShowTutorial(Boolean isShowTutorial){
        prefs.edit().putBoolean("SHOW_TUTORIAL", isShowTutorial).commit();
    }

    public int getActiveFragment() {
        return prefs.getInt("ACTIVE_FRAGMENT", 0);
    }

    public void setActiveFragment(int fragment){
        // Each change is logged before it is stored.
        Logger.debug("Current fragment " + fragment);
        prefs.edit().putInt("ACTIVE_FRAGMENT", fragment).commit();
    }

    public void setNotificationRapSound(boolean isNotificationRapSound){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("NOTIFICATION_RAP_SOUND", isNotificationRapSound);
        editor.commit();
    }

    public boolean isNotificationRapSound(){
        return prefs.getBoolean("NOTIFICATION_RAP_SOUND", false);
    }

    public void setFirstLogin(boolean isFirstLogin){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IS_FIRST_LOGIN", isFirstLogin);
        editor.commit();
    }

    public boolean isCreateFirstTask() {
        return prefs.getBoolean("IS_CREATE_FIRST_TASK", false);
    }

    public void setCreateFirstTask(boolean isCreateFirstTask){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IS_CREATE_FIRST_TASK", isCreateFirstTask);
        editor.commit();
    }

    public boolean isFirstLogin(){
        return prefs.getBoolean("IS_FIRST_LOGIN", false);
    }

    public void setShowCreateTaskScreenDialog(boolean isDialogShown){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SHOW_CREATE_TASK_SCREEN_DIALOG", isDialogShown);
        editor.commit();
    }

    public boolean isShowCreateTaskScreenDialog(){
        return prefs.getBoolean("SHOW_CREATE_TASK_SCREEN_DIALOG", false);
    }

    public void setShowCreateTaskDescriptionDialog(boolean isDialogShown){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SHOW_CREATE_TASK_DESCRIPTION_DIALOG", isDialogShown);
        editor.commit();
    }

    public boolean isShowCreateTaskDescriptionDialog(){
        return prefs.getBoolean("SHOW_CREATE_TASK_DESCRIPTION_DIALOG", false);
    }

    public void setShowCreateTaskLocationDialog(boolean isDialogShown){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SHOW_CREATE_TASK_LOCATION_DIALOG", isDialogShown);
        editor.commit();
    }

    public boolean isShowCreateTaskLocationDialog(){
        return prefs.getBoolean("SHOW_CREATE_TASK_LOCATION_DIALOG", false);
    }

    public void setShowCreateTaskTimeDialog(boolean isDialogShown){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SHOW_CREATE_TASK_TIME_DIALOG", isDialogShown);
        editor.commit();
    }

    public boolean isShowCreateTaskTimeDialog(){
        return prefs.getBoolean("SHOW_CREATE_TASK_TIME_DIALOG", false);
    }

    public void setShowCreateTaskShareDialog(boolean isDialogShown){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SHOW_CREATE_TASK_SHARE_DIALOG", isDialogShown);
        editor.commit();
    }

    public boolean isShowCreateTaskShareDialog(){
        return prefs.getBoolean("SHOW_CREATE_TASK_SHARE_DIALOG", false);
    }

    public boolean isHasEverCompletedTask(){
        return prefs.getBoolean("HAS_EVER_COMPLETED_TASK", false);
    }

    public void setHasEverCompletedTask(boolean isHasEverCompletedTask){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("HAS_EVER_COMPLETED_TASK", isHasEverCompletedTask);
        editor.commit();
    }

    public boolean isSkipLocationServices(){
        return prefs.getBoolean("SKIP_LOCATION_SERVICES", false);
    }

    public void setSkipLocationServices(boolean isSkipLocationServices){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SKIP_LOCATION_SERVICES", isSkipLocationServices);
        editor.commit();
    }

    public boolean isRecurringIntervalSet(){
        return prefs.getBoolean("IS_RECURRING_INTERVAL_SET", false);
    }

    public void setRecurringIntervalSet(boolean isSet){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IS_RECURRING_INTERVAL_SET", isSet);
        editor.commit();
    }

    public boolean isImportCalendarEvents(){
        return prefs.getBoolean("IMPORT_CALENDAR_EVENTS", false);
    }

    public void setImportCalendarEvents(boolean shouldImport){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IMPORT_CALENDAR_EVENTS", shouldImport);
        editor.commit();
    }

    public void setRecurringInterval(long time){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("RECURRING_INTERVAL", time);
        editor.commit();
    }

    public Set getSyncedCalendars() {
        // Returns a new empty TreeSet when nothing is stored.
        return prefs.getStringSet("SYNCED_CALENDARS", new TreeSet<String>());
    }

    public void setSyncedCalendars(Set<String> calendars) {
        SharedPreferences.Editor editor = prefs.edit();
        // Replaces the whole stored set with the given one.
        editor.putStringSet("SYNCED_CALENDARS", calendars);
        editor.commit();
    }

}
