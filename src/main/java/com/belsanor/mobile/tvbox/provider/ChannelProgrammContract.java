/*
 * Builds a SQLite view named channel_programm that pairs each programm row with its channel's
 * columns. The columns are aliased, so one cursor can carry both tables without name clashes. The
 * creation script drops and recreates the view, and getSql returns it only for a fresh database.
 */
package com.belsanor.mobile.tvbox.provider;

public final class ChannelProgrammContract {
    
	private static final String TABLE_NAME = "channel_programm";

	private ChannelProgrammContract() {
	}
	
    /**
     * oldVersion 0 gets the script; any other version gets null, so there is no statement for
     * upgrades.
     */
    public static String getSql(final int oldVersion, final int newVersion) {
        if (oldVersion == 0) {
            return getCreateSql();
        } else {
            return null;
        }
    }    
    
    /*
     *	SELECT programm._id AS _id
     *  , programm._id AS programm__id
     *  , programm._display_name AS programm__display_name
     *  , programm.start_time AS programm_start_time
     *  , programm.stop_time AS programm_stop_time
     *  , programm.channel_id AS programm_channel_id
     *  , programm.description AS programm_description
     *  , channel._id AS channel__id
     *  , channel._display_name AS channel__display_name
     *  , channel.is_favorite AS channel_is_favorite
     *  , channel.local_time_shift AS channel_local_time_shift
     *  , channel.global_time_shift AS channel_global_time_shift
     *  , channel.selected_local_time_shift AS channel_selected_local_time_shift
     *  FROM programm, channel 
     *  WHERE programm.channel_id=channel._id
    */	
	public static String getCreateSql() {
		final StringBuilder sb = new StringBuilder();

        // DROP VIEW IF EXISTS lets the script run on a database that already has the view; "//"
        // separates it from the CREATE.
        sb.append("DROP VIEW IF EXISTS ").append(TABLE_NAME);
        sb.append("//");       
        sb.append("CREATE VIEW ").append(TABLE_NAME);
        sb.append(" AS ");
        sb.append(" SELECT ");
        // programm._id is exposed twice: as _id, the key column Android cursor adapters look for,
        // and as programm__id alongside the other aliases.
        sb.append("programm._id").append(" AS ").append("_id");
        sb.append(",").append("programm._id").append(" AS ").append("programm__id");
        sb.append(",").append("programm._display_name").append(" AS ").append("programm__display_name");
        sb.append(",").append("programm.start_time").append(" AS ").append("programm_start_time");
        sb.append(",").append("programm.stop_time").append(" AS ").append("programm_stop_time");
        sb.append(",").append("programm.channel_id").append(" AS ").append("programm_channel_id");
        sb.append(",").append("programm.description").append(" AS ").append("programm_description");
		// The channel columns reuse ChannelContract.Qualified and Names, so the view's channel
		// aliases match those in ChannelContract.PROJECTION.
		sb.append(",").append(ChannelContract.Qualified._ID).append(" AS ").append(ChannelContract.Names._ID);
		sb.append(",").append(ChannelContract.Qualified.DISPLAY_NAME).append(" AS ").append(ChannelContract.Names.DISPLAY_NAME);
		sb.append(",").append(ChannelContract.Qualified.IS_FAVORITE).append(" AS ").append(ChannelContract.Names.IS_FAVORITE);
        sb.append(",").append(ChannelContract.Qualified.LOCAL_TIME_SHIFT).append(" AS ").append(ChannelContract.Names.LOCAL_TIME_SHIFT);
        sb.append(",").append(ChannelContract.Qualified.GLOBAL_TIME_SHIFT).append(" AS ").append(ChannelContract.Names.GLOBAL_TIME_SHIFT);
        sb.append(",").append(ChannelContract.Qualified.SELECTED_LOCAL_TIME_SHIFT).append(" AS ").append(ChannelContract.Names.SELECTED_LOCAL_TIME_SHIFT);
        sb.append(" FROM ");
        // The comma join with the WHERE below acts as an inner join: programm rows whose
        // channel_id matches no channel are left out of the view.
        sb.append("programm").append(",").append(ChannelContract.TABLE_NAME);
        sb.append(" WHERE ");
        sb.append("programm.channel_id").append("=").append(ChannelContract.Qualified._ID);
        
        return sb.toString();		
	}
}
