/*
 * Exposes an SQLite database through ContentProvider by turning each request URI into table,
 * column, filter and MIME choices. Every call wraps its URI in SqlArguments, which matches it once
 * against a fixed URI table. That single match code then picks the table or join, the projection
 * map, the MIME type and the URI-derived WHERE terms. SelectionBuilder ANDs those URI terms with
 * the caller's selection and keeps the bound arguments in matching order. After a successful
 * write, notifyChange informs observers and may reload the App widget model, unless the URI
 * carries notify=false; applyBatch runs all operations inside one transaction.
 */
package com.belsanor.mobile.tvbox.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.belsanor.mobile.tvbox.Constants;
import com.belsanor.mobile.tvbox.app.App;

import java.util.ArrayList;
import java.util.Map;

public class DbProvider extends ContentProvider {

    /**
     * Created once in onCreate; queries ask it for a readable database, and writes and batches ask
     * it for a writable one.
     */
    private DbHelper dbHelper;

    /**
     * Query parameter read by notifyChange; only the exact value "false" suppresses notifications,
     * and any other value or its absence leaves them on.
     */
    static final String PARAMETER_NOTIFY = "notify";

    @Override
    public boolean onCreate() {
        // Only builds the helper; returning true reports a successful start.
        dbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public String getType(final Uri uri) {
        // Range URIs yield null and unmatched URIs throw IllegalArgumentException.
        final SqlArguments args = new SqlArguments(uri);
        return args.getType();
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final SqlArguments args = new SqlArguments(uri);
        // URI terms come first in the clause and the caller's selection is ANDed after them, and
        // the caller's arguments are likewise appended after the URI arguments, so placeholders
        // and values stay aligned. For example channel/category/7 with selection "x = ?" and args
        // {"a"} gives "(channel_category_ref.category_id = ?) AND (x = ?)" with {"7","a"}.
        final SelectionBuilder selectionBuilder = args.getWhereClause();
        final String where = selectionBuilder.getSelection(selection);
        final String[] whereArgs = selectionBuilder.getSelectionArgs(selectionArgs);

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(args.getTableName());
        final Map<String,String> columnMap = args.getProjectionMap();
        // With a map set, SQLiteQueryBuilder rewrites requested columns through it and rejects
        // columns not in it. Category, link-table and search-table URIs have no map, so the
        // caller's projection reaches SQL as given.
        if ((columnMap != null) && !columnMap.isEmpty()) {
            qb.setProjectionMap(columnMap);
        }
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor result = qb.query(db, projection, where, whereArgs, null, null, sortOrder);
        // Ties the cursor to the request URI, so a later resolver.notifyChange for that URI (or a
        // parent of it) makes open cursors reload.
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Stays null unless a row id above zero comes back, so callers must handle a null result.
        Uri newUri = null;
        final SqlArguments args = new SqlArguments(uri);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // replaceOrThrow deletes any existing row that clashes on a unique key and then inserts,
        // and it throws SQLException on other failures instead of returning -1.
        final long rowId = db.replaceOrThrow(args.getTableName(), null, values);
        if (rowId > 0) {
            // The id is appended to the request URI, e.g. channel plus id 42 gives channel/42.
            // notifyChange still uses the original match, so a CHANNELS insert reloads the widget
            // model but sends no extra list notification.
            newUri = ContentUris.withAppendedId(uri, rowId);
            args.notifyChange(getContext(), newUri);
        }
        return newUri;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        final SqlArguments args = new SqlArguments(uri);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        // Empty values skip the database call and leave count at 0, so nothing is notified.
        if (values.size() > 0) {
            final SelectionBuilder selectionBuilder = args.getWhereClause();
            final String where = selectionBuilder.getSelection(selection);
            final String[] whereArgs = selectionBuilder.getSelectionArgs(selectionArgs);
            count = db.update(args.getTableName(), values, where, whereArgs);
        }
        if (count > 0) {
            args.notifyChange(getContext(), uri);
        }
        return count;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final SqlArguments args = new SqlArguments(uri);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final SelectionBuilder selectionBuilder = args.getWhereClause();
        final String where = selectionBuilder.getSelection(selection);
        final String[] whereArgs = selectionBuilder.getSelectionArgs(selectionArgs);
        // An empty where string, as for a plain table URI with no caller selection, deletes every
        // row of that table.
        final int count = db.delete(args.getTableName(), where, whereArgs);
        // Notify only when rows went, as update does.
        if (count > 0) {
            args.notifyChange(getContext(), uri);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Each operation's apply calls back into this provider's insert, update or delete. If one
        // throws, setTransactionSuccessful is skipped and endTransaction rolls back every earlier
        // operation. The shared results array lets later operations refer back to earlier results
        // by index.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only when every operation applied without throwing.
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Commits if marked successful and rolls back otherwise; runs on both return and
            // exception.
            db.endTransaction();
        }
    }

    /**
     * Interprets one request URI. The constructor matches it once, and each getter switches on
     * that stored code, so type, table, columns, WHERE terms and notifications stay consistent for
     * the same URI.
     */
    private static class SqlArguments {

        /**
         * UriMatcher returns NO_MATCH (-1) for unregistered URIs; getType and getTableName throw
         * on it.
         */
        private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        /**
         * Match codes; only their distinctness matters. They are grouped by hundreds: 1xx
         * categories, 2xx channels, 3xx programs, and 4xx to 7xx the single link and search table
         * URIs.
         */
        private static final int CHANNELS                       = 201;
        private static final int CHANNEL_ID                     = 202;
        private static final int CHANNELS_CATEGORY_ID           = 203;
        private static final int CHANNELS_FAVORITE              = 204;
        private static final int CHANNELS_SEARCH                = 205;

        private static final int PROGRAMMS                      = 301;
        private static final int PROGRAMM_ID                    = 302;
        private static final int PROGRAMMS_CHANNELS             = 303;
        private static final int PROGRAMMS_CHANNELS_ID          = 304;
        private static final int PROGRAMMS_CHANNEL_ID           = 305;
        private static final int PROGRAMMS_CHANNEL_ID_BETWEEN   = 306;
        private static final int PROGRAMMS_CHANNEL_ID_DAY       = 307;
        private static final int PROGRAMMS_CHANNEL_ID_RANGE     = 308;
        private static final int PROGRAMMS_FAVORITE_DAY         = 309;
        private static final int PROGRAMMS_FAVORITE_NOW         = 310;
        private static final int PROGRAMMS_FAVORITE_BETWEEN     = 311;
        private static final int PROGRAMMS_FAVORITE_RANGE       = 312;
        private static final int PROGRAMMS_SEARCH               = 313;

        private static final int CATEGORIES                     = 101;
        private static final int CATEGORY_ID                    = 102;
        private static final int CATEGORIES_CHANNEL_ID          = 103;
        private static final int CATEGORIES_PROGRAMM_ID         = 104;

        private static final int CHANNEL_CATEGORY               = 401;
        private static final int PROGRAMM_CATEGORY              = 501;
        private static final int CHANNEL_SEARCH                 = 601;
        private static final int PROGRAMM_SEARCH                = 701;

        static {
            // In these patterns "#" matches only a numeric segment and "*" matches any segment. So
            // programm/favorite/now reaches PROGRAMMS_FAVORITE_NOW, not programm/favorite/#, and
            // each search term is path segment 2.
            URI_MATCHER.addURI(Constants.AUTHORITY, "category", CATEGORIES);
            URI_MATCHER.addURI(Constants.AUTHORITY, "category/#", CATEGORY_ID);
            URI_MATCHER.addURI(Constants.AUTHORITY, "category/channel/#", CATEGORIES_CHANNEL_ID);
            URI_MATCHER.addURI(Constants.AUTHORITY, "category/programm/#", CATEGORIES_PROGRAMM_ID);
            URI_MATCHER.addURI(Constants.AUTHORITY, "channel", CHANNELS);
            URI_MATCHER.addURI(Constants.AUTHORITY, "channel/#", CHANNEL_ID);
            URI_MATCHER.addURI(Constants.AUTHORITY, "channel/category/#", CHANNELS_CATEGORY_ID);
            URI_MATCHER.addURI(Constants.AUTHORITY, "channel/favorite", CHANNELS_FAVORITE);
            URI_MATCHER.addURI(Constants.AUTHORITY, "channel/search/*", CHANNELS_SEARCH);
            URI_MATCHER.addURI(Constants.AUTHORITY, "programm", PROGRAMMS);
            URI_MATCHER.addURI(Constants.AUTHORITY, "programm/#", PROGRAMM_ID);
            URI_MATCHER.addURI(Constants.AUTHORITY, "programm_channel", PROGRAMMS_CHANNELS);
            URI_MATCHER.addURI(Constants.AUTHORITY, "programm_channel/#", PROGRAMMS_CHANNELS_ID);
            URI_MATCHER.addURI(Constants.AUTHORITY, "programm/channel/#", PROGRAMMS_CHANNEL_ID);
            URI_MATCHER.addURI(Constants.AUTHORITY, "programm/channel/#/between/#/#", PROGRAMMS_CHANNEL_ID_BETWEEN);
            URI_MATCHER.addURI(Constants.AUTHORITY, "programm/channel/#/day/#", PROGRAMMS_CHANNEL_ID_DAY);
            URI_MATCHER.addURI(Constants.AUTHORITY, "programm/channel/#/range", PROGRAMMS_CHANNEL_ID_RANGE);
            URI_MATCHER.addURI(Constants.AUTHORITY, "programm/favorite/#", PROGRAMMS_FAVORITE_DAY);
            URI_MATCHER.addURI(Constants.AUTHORITY, "programm/favorite/now", PROGRAMMS_FAVORITE_NOW);
            URI_MATCHER.addURI(Constants.AUTHORITY, "programm/favorite/between/#/#", PROGRAMMS_FAVORITE_BETWEEN);
            URI_MATCHER.addURI(Constants.AUTHORITY, "programm/favorite/range", PROGRAMMS_FAVORITE_RANGE);
            URI_MATCHER.addURI(Constants.AUTHORITY, "programm/search/*", PROGRAMMS_SEARCH);
            // Each of these four URIs is a bare table name for reading or writing that table
            // directly; none gets WHERE terms or a projection map.
            URI_MATCHER.addURI(Constants.AUTHORITY, ChannelCategoryContract.TABLE_NAME, CHANNEL_CATEGORY);
            URI_MATCHER.addURI(Constants.AUTHORITY, ProgrammCategoryContract.TABLE_NAME, PROGRAMM_CATEGORY);
            URI_MATCHER.addURI(Constants.AUTHORITY, ChannelSearchContract.TABLE_NAME, CHANNEL_SEARCH);
            URI_MATCHER.addURI(Constants.AUTHORITY, ProgrammSearchContract.TABLE_NAME, PROGRAMM_SEARCH);
        }

        private final Uri uri;
        private final int match;

        SqlArguments(final Uri uri) {
            this.uri = uri;
            // Computed once here; every method below depends on it.
            match = URI_MATCHER.match(uri);
        }

        /**
         * List-style matches map to dir MIME types and single-row matches to item types. The two
         * range URIs have no MIME type, and any unknown code throws.
         */
        String getType() {
            final String result;
            switch (match) {

                case CHANNELS:
                case CHANNELS_CATEGORY_ID:
                case CHANNELS_FAVORITE:
                case CHANNELS_SEARCH:
                    result = ChannelContract.CONTENT_TYPE_LIST;
                    break;

                case CHANNEL_ID:
                    result = ChannelContract.CONTENT_TYPE_ITEM;
                    break;

                case PROGRAMMS_CHANNELS:
                case PROGRAMMS:
                case PROGRAMMS_CHANNEL_ID:
                case PROGRAMMS_CHANNEL_ID_BETWEEN:
                case PROGRAMMS_CHANNEL_ID_DAY:
                case PROGRAMMS_FAVORITE_DAY:
                case PROGRAMMS_FAVORITE_NOW:
                case PROGRAMMS_FAVORITE_BETWEEN:
                case PROGRAMMS_SEARCH:
                    result = ProgrammContract.CONTENT_TYPE_LIST;
                    break;

                case PROGRAMM_ID:
                // programm_channel/# names one program row in the program–channel join, so it
                // reports the program item type.
                case PROGRAMMS_CHANNELS_ID:
                    result = ProgrammContract.CONTENT_TYPE_ITEM;
                    break;

                case PROGRAMMS_CHANNEL_ID_RANGE:
                case PROGRAMMS_FAVORITE_RANGE:
                    result = null;
                    break;

                case CATEGORIES:
                case CATEGORIES_CHANNEL_ID:
                case CATEGORIES_PROGRAMM_ID:
                    result = CategoryContract.CONTENT_TYPE_LIST;
                    break;

                case CATEGORY_ID:
                    result = CategoryContract.CONTENT_TYPE_ITEM;
                    break;

                case CHANNEL_CATEGORY:
                    result = ChannelCategoryContract.CONTENT_TYPE_ITEM;
                    break;

                case PROGRAMM_CATEGORY:
                    result = ProgrammCategoryContract.CONTENT_TYPE_ITEM;
                    break;

                case CHANNEL_SEARCH:
                    result = ChannelSearchContract.CONTENT_TYPE_ITEM;
                    break;

                case PROGRAMM_SEARCH:
                    result = ProgrammSearchContract.CONTENT_TYPE_ITEM;
                    break;

                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            return result;
        }

        /**
         * Supplies the column map for SQLiteQueryBuilder. It is null for categories, the link and
         * search tables and unmatched codes, which query treats as "no map".
         */
        Map<String,String> getProjectionMap() {
            final Map<String,String> result;
            switch (match) {

                case CHANNELS:
                case CHANNEL_ID:
                case CHANNELS_CATEGORY_ID:
                case CHANNELS_FAVORITE:
                    result = ChannelContract.PROJECTION_MAP;
                    break;

                case CHANNELS_SEARCH:
                    result = ChannelSearchContract.JOIN_PROJECTION_MAP;
                    break;

                case PROGRAMMS:
                case PROGRAMM_ID:
                    result = ProgrammContract.PROJECTION_MAP;
                    break;

                case PROGRAMMS_CHANNELS:
                case PROGRAMMS_CHANNELS_ID:
                case PROGRAMMS_CHANNEL_ID:
                case PROGRAMMS_CHANNEL_ID_BETWEEN:
                case PROGRAMMS_CHANNEL_ID_DAY:
                case PROGRAMMS_FAVORITE_DAY:
                case PROGRAMMS_FAVORITE_NOW:
                case PROGRAMMS_FAVORITE_BETWEEN:
                    result = ProgrammContract.JOIN_PROJECTION_MAP;
                    break;

                // The range URIs read the same join as the other program URIs but use their own
                // RANGE_PROJECTION_MAP columns.
                case PROGRAMMS_CHANNEL_ID_RANGE:
                case PROGRAMMS_FAVORITE_RANGE:
                    result = ProgrammContract.RANGE_PROJECTION_MAP;
                    break;

                case PROGRAMMS_SEARCH:
                    result = ProgrammSearchContract.JOIN_PROJECTION_MAP;
                    break;

                default:
                    result = null;
            }
            return result;
        }

        /**
         * Item and collection URIs map to a plain table, filtered URIs to a join expression.
         * Unmatched codes throw here, which rejects unknown URIs in query, insert, update and
         * delete.
         */
        String getTableName() {
            final String result;
            switch (match) {

                case CHANNELS:
                case CHANNEL_ID:
                case CHANNELS_FAVORITE:
                    result = ChannelContract.TABLE_NAME;
                    break;

                case CHANNELS_CATEGORY_ID:
                    result = ChannelCategoryContract.JOIN_CHANNELS;
                    break;

                case CHANNELS_SEARCH:
                    result = ChannelSearchContract.JOIN_CHANNELS;
                    break;

                case PROGRAMMS:
                case PROGRAMM_ID:
                    result = ProgrammContract.TABLE_NAME;
                    break;

                case PROGRAMMS_CHANNELS:
                case PROGRAMMS_CHANNELS_ID:
                case PROGRAMMS_CHANNEL_ID:
                case PROGRAMMS_CHANNEL_ID_BETWEEN:
                case PROGRAMMS_CHANNEL_ID_DAY:
                case PROGRAMMS_CHANNEL_ID_RANGE:
                case PROGRAMMS_FAVORITE_DAY:
                case PROGRAMMS_FAVORITE_NOW:
                case PROGRAMMS_FAVORITE_BETWEEN:
                case PROGRAMMS_FAVORITE_RANGE:
                    result = ProgrammContract.JOIN_CHANNELS;
                    break;

                case PROGRAMMS_SEARCH:
                    result = ProgrammSearchContract.JOIN_TABLE_NAME;
                    break;

                case CATEGORIES:
                case CATEGORY_ID:
                    result = CategoryContract.TABLE_NAME;
                    break;

                case CATEGORIES_CHANNEL_ID:
                    result = ChannelCategoryContract.JOIN_CATEGORIES;
                    break;

                case CATEGORIES_PROGRAMM_ID:
                    result = ProgrammCategoryContract.JOIN_CATEGORIES;
                    break;

                case CHANNEL_CATEGORY:
                    result = ChannelCategoryContract.TABLE_NAME;
                    break;

                case PROGRAMM_CATEGORY:
                    result = ProgrammCategoryContract.TABLE_NAME;
                    break;

                case CHANNEL_SEARCH:
                    result = ChannelSearchContract.TABLE_NAME;
                    break;

                case PROGRAMM_SEARCH:
                    result = ProgrammSearchContract.TABLE_NAME;
                    break;

                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            return result;
        }

        /**
         * Builds only the URI-derived terms; the caller's selection is added later by
         * getSelection. Codes not listed, such as CHANNELS, PROGRAMMS and the link or search
         * tables, add no terms, and unknown codes get an empty builder rather than an exception.
         */
        SelectionBuilder getWhereClause() {
            final SelectionBuilder where = new SelectionBuilder();
            switch (match) {

                // parseId reads the last path segment as a long; the "#" pattern has already
                // ensured it is numeric.
                case CATEGORY_ID:
                    where.appendWhere("category._id", "=", ContentUris.parseId(uri));
                    break;

                // Path segments are counted after the authority: category(0), channel(1), id(2).
                case CATEGORIES_CHANNEL_ID:
                    where.appendWhere("channel_category_ref.channel_id", "=", uri.getPathSegments().get(2));
                    break;

                case CATEGORIES_PROGRAMM_ID:
                    where.appendWhere(ProgrammCategoryContract.Qualified.PROGRAMM_ID, "=", uri.getPathSegments().get(2));
                    break;

                // Leaves four regional category ids out of the category list, each as its own
                // ANDed "<>" term.
                case CATEGORIES:
                    where.appendWhere("category._id", "<>", Constants.REGIONAL_CODE_BELARUS);
                    where.appendWhere("category._id", "<>", Constants.REGIONAL_CODE_RUSSIA);
                    where.appendWhere("category._id", "<>", Constants.REGIONAL_CODE_UKRAINE);
                    where.appendWhere("category._id", "<>", Constants.REGIONAL_CODE_GERMANY);
                    break;

                case CHANNEL_ID:
                    where.appendWhere("channel._id", "=", ContentUris.parseId(uri));
                    break;

                case CHANNELS_CATEGORY_ID:
                    where.appendWhere("channel_category_ref.category_id", "=", uri.getPathSegments().get(2));
                    break;

                // The boolean becomes the bound string "1" through the long overload.
                case CHANNELS_FAVORITE:
                    where.appendWhere("channel.is_favorite", "=", true);
                    break;

                // Calls where directly because a MATCH with COLLATE LOCALIZED does not fit the
                // name-operator-value shape. The search segment is lowercased with the default
                // locale before binding.
                case CHANNELS_SEARCH:
                    where.where("channel_search.body MATCH ? COLLATE LOCALIZED",
                            uri.getPathSegments().get(2).toLowerCase());
                    break;

                case PROGRAMM_ID:
                    where.appendWhere("programm._id", "=", ContentUris.parseId(uri));
                    break;

                case PROGRAMMS_CHANNELS_ID:
                    where.appendWhere("programm._id", "=", ContentUris.parseId(uri));
                    break;

                case PROGRAMMS_CHANNEL_ID:
                    where.appendWhere("channel._id", "=", uri.getPathSegments().get(2));
                    break;

                // Overlap test on segments programm(0) channel(1) id(2) between(3) from(4) to(5).
                // A program counts if it stops at or after "from" and starts at or before "to", so
                // shows already running at the window start are included. Both bounds are bound as
                // the raw strings.
                case PROGRAMMS_CHANNEL_ID_BETWEEN:
                    where.appendWhere("channel._id", "=", uri.getPathSegments().get(2));
                    where.appendWhere("programm.stop_time", ">=", uri.getPathSegments().get(4));
                    where.appendWhere("programm.start_time", "<=", uri.getPathSegments().get(5));
                    break;

                case PROGRAMMS_CHANNEL_ID_DAY: {
                    // Day window of 86,400,000 ms from segment 4, with an exclusive end; e.g. from
                    // 1000 gives to 86,401,000. Only programs that start inside the window count.
                    // A digit string too long for a long throws NumberFormatException.
                    final long from = Long.parseLong(uri.getPathSegments().get(4));
                    final long to = from + 1000L * 60 * 60 * 24;
                    where.appendWhere("channel._id", "=", uri.getPathSegments().get(2));
                    where.appendWhere("programm.start_time", ">=", from);
                    where.appendWhere("programm.start_time", "<", to);
                    break;
                }

                // Range URIs add no time bounds; only the channel here, or the favorite flag
                // below, restricts them.
                case PROGRAMMS_CHANNEL_ID_RANGE:
                    where.appendWhere("channel._id", "=", uri.getPathSegments().get(2));
                    break;

                case PROGRAMMS_FAVORITE_DAY: {
                    // Same day window as the channel case, but the start comes from segment 2 of
                    // programm/favorite/#.
                    final long from = Long.parseLong(uri.getPathSegments().get(2));
                    final long to = from + 1000L * 60 * 60 * 24;
                    where.appendWhere("channel.is_favorite", "=", true);
                    where.appendWhere("programm.start_time", ">=", from);
                    where.appendWhere("programm.start_time", "<", to);
                    break;
                }

                case PROGRAMMS_FAVORITE_NOW: {
                    // Selects programs on air at query time, start_time <= now < stop_time.
                    // Because now is read on each call, the same URI returns different rows over
                    // time.
                    final long now = System.currentTimeMillis();
                    where.appendWhere("channel.is_favorite", "=", true);
                    where.appendWhere("programm.start_time", "<=", now);
                    where.appendWhere("programm.stop_time", ">", now);
                    break;
                }

                case PROGRAMMS_FAVORITE_BETWEEN: {
                    // Same overlap rule as the channel between case, but segments 3 and 4 are
                    // parsed as longs first, so overflowing values throw.
                    final long from = Long.parseLong(uri.getPathSegments().get(3));
                    final long to = Long.parseLong(uri.getPathSegments().get(4));
                    where.appendWhere("channel.is_favorite", "=", true);
                    where.appendWhere("programm.stop_time", ">=", from);
                    where.appendWhere("programm.start_time", "<=", to);
                    break;
                }

                case PROGRAMMS_FAVORITE_RANGE:
                    where.appendWhere("channel.is_favorite", "=", true);
                    break;

                case PROGRAMMS_SEARCH: {
                    // Hides programs that have already ended before applying the full-text match.
                    final long now = System.currentTimeMillis();
                    where.appendWhere("programm.stop_time", ">", now);
                    where.where("programm_search.body MATCH ? COLLATE LOCALIZED",
                            uri.getPathSegments().get(2).toLowerCase());
                    break;
                }
            }
            return where;
        }

        /**
         * The URI to announce is passed separately from the matched one because insert passes the
         * new row URI while match still belongs to the request URI.
         */
        private void notifyChange(final Context context, final Uri uri) {
            final String notify = uri.getQueryParameter(PARAMETER_NOTIFY);
            if (notify == null || !"false".equals(notify)) {
                final ContentResolver resolver = context.getContentResolver();

                final Uri baseUri;
                // Single-row matches also notify the plain list URI of their kind before the
                // specific URI.
                switch (match) {
                    case CHANNEL_ID:
                        baseUri = ChannelContract.CONTENT_URI;
                        break;
                    case PROGRAMM_ID:
                        baseUri = ProgrammContract.CONTENT_URI;
                        break;
                    case CATEGORY_ID:
                        baseUri = CategoryContract.CONTENT_URI;
                        break;
                    default:
                        baseUri = null;
                        break;
                }
                if (baseUri != null) {
                    resolver.notifyChange(baseUri, null);
                }

                // Any channel list or single-channel change reloads the widget model. This cast
                // requires the application context to be App.
                switch (match) {
                    case CHANNELS:
                    case CHANNEL_ID:
                        final App app = (App) context.getApplicationContext();
                        app.reloadWidgetModel();
                        break;
                }

                // The passed URI itself is notified last, after any base URI.
                resolver.notifyChange(uri, null);
            }
        }

    }

    /**
     * Accumulates an AND-joined WHERE clause and its positional arguments. Each term is
     * parenthesised, so an OR inside one term cannot widen the others. getSelection and
     * getSelectionArgs add the caller's parts to this state on every call, so each builder serves
     * one request.
     */
    private static class SelectionBuilder {
        private final StringBuilder clause = new StringBuilder();
        private final ArrayList<String> args = new ArrayList<>();

        SelectionBuilder where(final String selection, final String... selectionArgs) {
            // An empty selection is ignored, but arguments without one throw, since they would
            // have no placeholder to bind to.
            if (TextUtils.isEmpty(selection)) {
                if (selectionArgs != null && selectionArgs.length > 0) {
                    throw new IllegalArgumentException(
                            "Valid selection required when including arguments");
                }
            } else {
                if (clause.length() > 0) {
                    clause.append(" AND ");
                }
                // Two calls give "(a = ?) AND (b = ?)", with the arguments in call order.
                clause.append("(").append(selection).append(")");

                if (selectionArgs != null) {
                    for (String arg : selectionArgs) {
                        args.add(arg);
                    }
                }
            }
            return this;
        }

        SelectionBuilder appendWhere(final String name, final String operation, final String value) {
            return where(name + " " + operation + " ?", value);
        }

        /**
         * Longs are bound as their decimal string, e.g. 1000 becomes "1000".
         */
        SelectionBuilder appendWhere(final String name, final String operation, final long value) {
            return appendWhere(name, operation, String.valueOf(value));
        }

        /**
         * true binds as "1" and false as "0".
         */
        SelectionBuilder appendWhere(final String name, final String operation, final boolean value) {
            return appendWhere(name, operation, value ? 1 : 0);
        }

        /**
         * Adds the caller's selection last, so its placeholders follow the URI ones; null adds
         * nothing.
         */
        String getSelection(final String where) {
            if (where != null) {
                where(where);
            }
            return clause.toString();
        }

        /**
         * Caller arguments are appended after the URI arguments, matching the clause order that
         * getSelection builds; null adds none.
         */
        String[] getSelectionArgs(final String[] selectionArgs) {
            if (selectionArgs != null) {
                for (String arg : selectionArgs) {
                    args.add(arg);
                }
            }
            return args.toArray(new String[args.size()]);
        }
    }

}
