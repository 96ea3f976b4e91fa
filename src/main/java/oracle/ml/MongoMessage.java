/*
 * Builds a closed catalogue of numbered message codes as constants of a Message subclass. Each
 * constant carries an integer key passed to the superclass, and the key-59 constant alone also
 * carries an expected-prefix string. Every constant is made in a static field initializer through
 * one of two private factories, so the whole set exists once the class is initialised and no other
 * instance can be made. The overridden hooks give Message one resource bundle shared by all
 * constants, the per-constant expected prefix, and the fixed prefix "MONGO". Java runs static
 * initialisers top to bottom, so every constant is built before the bundle field is assigned.
 */
package oracle.ml;

import java.util.ResourceBundle;

import oracle.json.common.Message;

/**
 * Final, with a private constructor and private factories, so the constants declared below are the
 * only instances that can exist. Adding a code means adding a constant here with a key that no
 * other constant in this class already uses.
 */
public final class MongoMessage extends Message
{
  // errors

  public static final MongoMessage EX_BAD_COMMAND =
    create(59, "CommandNotFound");

  /**
   * Error keys run from 1301 to 1310, with 1304 left unassigned. Like every constant except the
   * key-59 one above, each goes through the one-argument factory and so carries a null expected
   * prefix.
   */
  public static final MongoMessage EX_SQL_ERROR = create(1301);
  public static final MongoMessage EX_NO_DATABASE = create(1302);
  public static final MongoMessage EX_NO_COLLECTION = create(1303);
  public static final MongoMessage EX_BAD_REQUEST = create(1305);
  public static final MongoMessage EX_NO_CONNECTION = create(1306);
  public static final MongoMessage EX_INTERNAL = create(1307);
  public static final MongoMessage EX_BAD_CONFIG = create(1308);
  public static final MongoMessage EX_HTTPS_REQUIRED = create(1309);
  /**
   * Last of the error group at 1310; the report keys below start at 3000, so no constant in this
   * class takes a key from 1311 to 2999.
   */
  public static final MongoMessage EX_BAD_DB_VERSION = create(1310);

  // reports: start at 3000

  public static final MongoMessage RR_COLL_NOT_EXIST = create(3000);
  /**
   * Report keys are not declared in numeric order across the file. This run is contiguous from
   * 3000 to 3100, then jumps to 3201-3205 and 3401-3425, and only after that does the list return
   * to 3101 through 3165. Choosing a key for a new report means checking every block, not just the
   * nearest one.
   */
  public static final MongoMessage RR_KEY_NOT_FOUND = create(3001);
  public static final MongoMessage RR_NOT_FOUND = create(3002);
  public static final MongoMessage RR_READ_ONLY = create(3003);
  public static final MongoMessage RR_DOC_NOT_DELETED = create(3004);
  public static final MongoMessage RR_NOT_IMPLEMENTED = create(3005);
  public static final MongoMessage RR_CURSOR_NOT_FOUND = create(3006);
  public static final MongoMessage RR_CURSOR_INCOMPLETE = create(3007);
  public static final MongoMessage RR_OPERATION_FAILED = create(3008);
  public static final MongoMessage RR_INVALID_UPDATE = create(3009);
  public static final MongoMessage RR_INVALID_INDEX_SPEC = create(3010);
  public static final MongoMessage RR_MISSING_ARGUMENT = create(3011);
  public static final MongoMessage RR_INVALID_ARGUMENT = create(3012);
  public static final MongoMessage RR_MISSING_VALUE = create(3013);
  public static final MongoMessage RR_INVALID_REQUEST = create(3014);
  public static final MongoMessage RR_INVALID_VALUE = create(3015);
  public static final MongoMessage RR_INVALID_TYPE = create(3016);
  public static final MongoMessage RR_ARG_COMBINATION = create(3017);
  public static final MongoMessage RR_INDEX_NO_MATCH = create(3018);
  public static final MongoMessage RR_INVALID_FIELD = create(3019);
  public static final MongoMessage RR_EMPTY_ARGUMENT = create(3020);
  public static final MongoMessage RR_ARG_MISMATCH = create(3021);
  public static final MongoMessage RR_NO_BINARY_FORMAT = create(3022);
  public static final MongoMessage RR_NOT_SUPPORT_OPTION = create(3023);
  public static final MongoMessage RR_DUPLICATE_COLL = create(3024);
  public static final MongoMessage RR_INVALID_SUBTYPE = create(3025);
  public static final MongoMessage RR_COMMOND_DISABLED = create(3026);
  public static final MongoMessage RR_CON_LIMIT_EXCEEDED = create(3027);
  public static final MongoMessage RR_CON_RATE_EXCEEDED = create(3028);
  public static final MongoMessage RR_REQ_RATE_EXCEEDED = create(3029);
  public static final MongoMessage RR_MODIFY_ID = create(3030);
  public static final MongoMessage RR_INTERNAL_ERROR = create(3031);
  public static final MongoMessage RR_NOT_LOADBALANCED = create(3032);
  public static final MongoMessage RR_BSON_ERROR = create(3033);
  public static final MongoMessage RR_DB_UNAVAILABLE = create(3034);
  public static final MongoMessage RR_INVALID_QUERY = create(3035);
  public static final MongoMessage RR_TRANSACTION_ERROR = create(3036);
  public static final MongoMessage RR_UNSUPPORTED_OPTION = create(3037);
  public static final MongoMessage RR_UNSUPPORTED_OPER = create(3038);
  public static final MongoMessage RR_UNSUPPORTED_UPSERT = create(3039);
  public static final MongoMessage RR_INVALID_SORT_DIR = create(3040);
  public static final MongoMessage RR_INVALID_HINT_IN_DB = create(3041);
  public static final MongoMessage RR_UNSUPPORTED_GROUP = create(3042);
  public static final MongoMessage RR_BAD_COLL_NAME = create(3043);
  public static final MongoMessage RR_EMPTY_COLL_NAME = create(3044);
  public static final MongoMessage RR_PROJECT_CONFLICT = create(3045);
  public static final MongoMessage RR_BAD_NEWROOT = create(3046);
  public static final MongoMessage RR_UNSUPP_PATHEXPR = create(3047);
  public static final MongoMessage RR_NOT_OBJECT = create(3048);
  public static final MongoMessage RR_VAR_NOT_SUPPORTED = create(3049);
  public static final MongoMessage RR_DB_UNAVAILABLE2 = create(3050);
  public static final MongoMessage RR_LOGIN_FAILED = create(3051);
  public static final MongoMessage RR_NOT_AUTHORIZED = create(3052);
  public static final MongoMessage RR_NOT_LOGGED_IN = create(3053);
  public static final MongoMessage RR_USER_EXISTS = create(3054);
  public static final MongoMessage RR_USER_NOT_FOUND = create(3055);
  public static final MongoMessage RR_DATABASE_CHANGED = create(3056);
  public static final MongoMessage RR_SCHEMA_UNAVAILABLE = create(3057);
  public static final MongoMessage RR_UNSUPPORTED_IDX_ARRAY_STEP = create(3058);
  public static final MongoMessage RR_UNSUPPORTED_IDX_OPT = create(3059);
  public static final MongoMessage RR_INVALID_AGGR_STAGE = create(3060);
  public static final MongoMessage RR_BAD_COUNT = create(3061);
  /**
   * Four numbered variants on consecutive keys 3062 to 3065; only the trailing digit tells them
   * apart, and each is its own constant with its own key.
   */
  public static final MongoMessage RR_BAD_TYPE1 = create(3062);
  public static final MongoMessage RR_BAD_TYPE2 = create(3063);
  public static final MongoMessage RR_BAD_TYPE3 = create(3064);
  public static final MongoMessage RR_BAD_TYPE4 = create(3065);
  public static final MongoMessage RR_NO_ID_IN_GBY = create(3066);
  public static final MongoMessage RR_GBY_FIELD_NOT_OBJ = create(3067);
  public static final MongoMessage RR_GBY_FIELD_NOT_SINGL = create(3068);
  public static final MongoMessage RR_GBY_FIELD_NOT_ACCUM = create(3069);
  public static final MongoMessage RR_GBY_BAD_COUNT = create(3070);
  public static final MongoMessage RR_RESULT_TOO_BIG = create(3071);
  public static final MongoMessage RR_NON_ASCII = create(3072);
  public static final MongoMessage RR_EMPTY_PROJECT = create(3073);
  public static final MongoMessage RR_MIXED_PROJECT = create(3074);
  public static final MongoMessage RR_BAD_UNSET = create(3075);
  public static final MongoMessage RR_BAD_NESTED_PROJECT = create(3076);
  public static final MongoMessage RR_INVALID_REGEX1 = create(3077);
  public static final MongoMessage RR_INVALID_REGEX2 = create(3078);
  public static final MongoMessage RR_DB_INCOMP_AGG_STAGE = create(3079);
  public static final MongoMessage RR_COLL_USED_IN_DOCS = create(3080);
  public static final MongoMessage RR_DOCS_INVALID_EXPR = create(3081);
  public static final MongoMessage RR_INVALID_VERSION = create(3082);
  public static final MongoMessage RR_UNW_FIELD_NOT_STR = create(3083);
  public static final MongoMessage RR_UNW_FIELD_NOT_BOOL = create(3084);
  public static final MongoMessage RR_EMPTY_PIPELINE = create(3085);
  public static final MongoMessage RR_LET_NOT_SUPPORTED = create(3086);
  public static final MongoMessage RR_STAGE_NOT_OBJECT = create(3087);
  public static final MongoMessage RR_INVALID_STAGE = create(3088);
  public static final MongoMessage RR_BIND_NAN = create(3089);
  public static final MongoMessage RR_VIEW_NOT_SUPP = create(3090);
  public static final MongoMessage RR_ARRAY_STEP_SORT = create(3091);
  public static final MongoMessage RR_INVALID_STAGE_OPTION = create(3092);
  public static final MongoMessage RR_PATH_WITH_NULL_CHAR = create(3093);
  public static final MongoMessage RR_INVALID_EXPR_ACCUM = create(3094);
  public static final MongoMessage RR_INVALID_CHAR_IN_NAME = create(3095);
  public static final MongoMessage RR_INVALID_EXPR_USED = create(3096);
  public static final MongoMessage RR_BOUNDARIES_IS_NULL = create(3097);
  public static final MongoMessage RR_BOUNDARIES_SIZE_LESS = create(3098);
  public static final MongoMessage RR_OUTPUT_CONTAIN_ID = create(3099);
  /**
   * 3100 closes the contiguous 3000 run. Key 3101 onward appears later in the file, after the 34xx
   * block, so the next report constant in source order does not have the next key.
   */
  public static final MongoMessage RR_NO_DEFAULT_BUCKET = create(3100);
  /**
   * Keys jump from 3100 to 3201 here; 3201 through 3205 form a short consecutive run of five keys.
   */
  public static final MongoMessage RR_UNSUPORTED_AGG_OPT = create(3201);
  public static final MongoMessage RR_UNSUPPORTED_COLL = create(3202);
  public static final MongoMessage RR_UNSUPPORTED_OP_WITH_DIFF_USER = create(3203);
  public static final MongoMessage RR_UNSUPPORTED_DB_NAME = create(3204);
  public static final MongoMessage RR_LET_WITHOUT_PIPELINE = create(3205);
  /**
   * Another jump, to 3401; this run is consecutive up to 3423 and then skips 3424 before its last
   * entry.
   */
  public static final MongoMessage RR_NO_GROUPBY_FIELD_SET = create(3401);
  public static final MongoMessage RR_BOUNDARIES_MULT_TYPE = create(3402);
  public static final MongoMessage RR_BOUNDARIES_ASC_ORDER = create(3403);
  public static final MongoMessage RR_INVALID_TOP_BOT_ACUM = create(3404);
  public static final MongoMessage RR_ACCUM_MISSING_FIELD = create(3405);
  public static final MongoMessage RR_INVALID_SORTBY_VALUE = create(3406);
  public static final MongoMessage RR_INVALID_GROUPBY_EXPR = create(3407);
  public static final MongoMessage RR_SAMPLE_INVALID_DOC = create(3408);
  public static final MongoMessage RR_SAMPLE_INVALID_NUM = create(3409);
  public static final MongoMessage RR_INVALID_PROBABILITY = create(3410);
  public static final MongoMessage RR_INVALID_DEFAULT_VAL = create(3411);
  public static final MongoMessage RR_INVALID_OUTPUT_NAME = create(3412);
  public static final MongoMessage RR_EMPTY_PATH_EXPR = create(3413);
  public static final MongoMessage RR_INVALID_SORTBY_KEY = create(3414);
  public static final MongoMessage RR_INVALID_SCALE_TYPE = create(3415);
  public static final MongoMessage RR_INVALID_SCALE_VALUE = create(3416);
  public static final MongoMessage RR_COLL_NOT_FOUND = create(3417);
  public static final MongoMessage RR_NOT_SUP_STAGE_COLLST = create(3418);
  public static final MongoMessage RR_INVALID_ANALYZE_TAB = create(3419);
  public static final MongoMessage RR_SAMPLE_NO_ANALIZE = create(3420);
  public static final MongoMessage RR_INVALID_ACCUM_INPUT = create(3421);
  public static final MongoMessage RR_PROJ_PATH_EMPTY = create(3422);
  public static final MongoMessage RR_DOT_IN_END_PATH_EXP = create(3423);
  /**
   * Key 3425 follows 3423 directly in source; no constant in this class is assigned 3424.
   */
  public static final MongoMessage RR_INV_TOP_BOT_N_ACC = create(3425);

  // REST api

  public static final MongoMessage RR_INVALID_REST_URL = create(3101);
  /**
   * Numbering resumes at 3101, continuing the 3000-3100 run even though it sits below the 34xx
   * block; from here to 3165 the keys rise in source order.
   */
  public static final MongoMessage RR_INVALID_REST_METHOD = create(3102);
  public static final MongoMessage RR_INVALID_REST_BODY = create(3103);
  public static final MongoMessage RR_INVALID_REST_MSG = create(3104);
  public static final MongoMessage RR_INVALID_REST_ARG = create(3105);

  // binds

  public static final MongoMessage RR_MIXED_BINDS = create(3106);
  public static final MongoMessage RR_BAD_BIND_NAME = create(3107);
  public static final MongoMessage RR_INVALID_BIND_INDEX = create(3108);
  public static final MongoMessage RR_BIND_TYPE_NOT_SUPP = create(3109);
  public static final MongoMessage RR_BIND_MISMATCH = create(3110);
  public static final MongoMessage RR_MISSING_DATATYPE = create(3111);
  public static final MongoMessage RR_UNSUPPORTED_COLUMN = create(3112);
  public static final MongoMessage RR_UNSUPPORTED_DIALECT = create(3113);
  public static final MongoMessage RR_UNSUPPORTED_FORMAT = create(3114);
  public static final MongoMessage RR_BAD_BATCH = create(3115);
  public static final MongoMessage RR_BAD_BATCH_NO_ARR = create(3116);
  public static final MongoMessage RR_BAD_BIND_TYPE = create(3117);
  /**
   * Second mixed-binds constant, on key 3118, twelve above the first at 3106; both exist side by
   * side as separate codes.
   */
  public static final MongoMessage RR_MIXED_BINDS2 = create(3118);

  /**
   * Standalone constants between the topic comments still continue the same rising sequence, here
   * 3119 to 3123 without gaps.
   */
  public static final MongoMessage RR_INVALID_INDEX = create(3119);

  public static final MongoMessage RR_OPERATION_TIMEOUT = create(3120);

  public static final MongoMessage RR_INDEX_CREATE_FAILED = create(3121);
  public static final MongoMessage RR_INDEX_ALL_FAILED = create(3122);
  public static final MongoMessage RR_INVALID_VAR_NAME = create(3123);

  // ttl index

  public static final MongoMessage RR_IDX_TTL_COMPOSITE = create(3124);
  public static final MongoMessage RR_IDX_TTL_PRIVILEGE = create(3125);
  public static final MongoMessage RR_IDX_TTL_ID_FIELD = create(3126);

  public static final MongoMessage RR_INDEX_NOT_FOUND = create(3127);
  public static final MongoMessage RR_INVALID_PATH = create(3128);
  public static final MongoMessage RR_INVALID_IDENTIFIER = create(3129);
  public static final MongoMessage RR_INVALID_STG_LOOKUP= create(3130);

  public static final MongoMessage RR_MISSING_FIELD_STAGE= create(3131);
  public static final MongoMessage RR_INVALID_STAGE_VIEW = create(3132);
  public static final MongoMessage RR_COLL_NAME_IN_VIEW = create(3133);
  public static final MongoMessage RR_VIEW_NOT_SUPPORTED = create(3134);
  public static final MongoMessage RR_MISSING_VIEW_ON = create(3135);
  public static final MongoMessage RR_CIRCULAR_DEP_IN_VIEW = create(3136);

  // options

  public static final MongoMessage RR_FACET_EMPTY_OBJECT = create(3137);
  public static final MongoMessage RR_INVALID_REGEX_OPTION = create(3138);
  public static final MongoMessage RR_OPTION_NOT_SUPPORTED = create(3139);

  public static final MongoMessage RR_INVALID_MERGE_MODES = create(3140);
  public static final MongoMessage RR_NO_MERGE_COLL_FOUND = create(3141);
  public static final MongoMessage RR_INVALID_MERGE_COLL = create(3142);
  public static final MongoMessage RR_MERRGE_ON_NOT_SUPP = create(3143);

  /**
   * Key 3145 follows 3143 directly; no constant here is assigned 3144.
   */
  public static final MongoMessage RR_INVALID_IND_STATS = create(3145);
  public static final MongoMessage RR_STAGE_FIELD_CONFLICT = create(3146);

  public static final MongoMessage RR_INVALID_VECTOR = create(3147);
  public static final MongoMessage RR_INVALID_VECTOR_COLL = create(3148);
  public static final MongoMessage RR_INVALID_SERVER_VER = create(3149);
  public static final MongoMessage RR_INVALID_AGG_HINT = create(3150);

  /**
   * Key 3152 skips 3151, the second gap in the 31xx run after 3144.
   */
  public static final MongoMessage RR_INVALID_DROP_IDX = create(3152);

  public static final MongoMessage RR_BAD_COLL_VERSION = create(3153);

  public static final MongoMessage RR_NONEMPTY_FIELD = create(3154);
  public static final MongoMessage RR_INDEX_EXISTS = create(3155);
  public static final MongoMessage RR_INVALID_BSONSIZE = create(3156);
  public static final MongoMessage RR_INVALID_STAGE_PARAM = create(3157);
  public static final MongoMessage RR_INVALID_MERGE_INTO = create(3158);
  public static final MongoMessage RR_NOT_LAST_STAGE = create(3159);

  public static final MongoMessage RR_INVALID_BITWISE = create(3160);

  public static final MongoMessage RR_INVALID_JSON_COLUMN = create(3161);
  public static final MongoMessage RR_PATH_RESOLVES_TO_INVALID_TYPE = create(3162);
  /**
   * An error-style name on report key 3163, in the middle of the RR run, so a name's prefix does
   * not decide which numeric range a constant falls in.
   */
  public static final MongoMessage EX_UPSERT_DOLLAR_EXPR = create(3163);

  public static final MongoMessage RR_INVALID_QUERY_INPUT = create(3164);
  /**
   * 3165 is the highest key in the 31xx run; no constant in this class uses a key from 3166 to
   * 3199.
   */
  public static final MongoMessage RR_UNSUPPORTED_FIND_PROJ = create(3165);

  // help: starts at 3300

  public static final MongoMessage HLP_NO_DOCUMENTATION = create(3300);
  /**
   * Help keys run consecutively from 3300 to 3302, before the gap at 3303.
   */
  public static final MongoMessage HLP_NOT_IMPLEMENTED = create(3301);
  public static final MongoMessage HLP_NOOP_COMMAND = create(3302);

  /**
   * Help numbering skips 3303 and then runs from 3304 to 3334 across the following topic comments
   * without further gaps.
   */
  public static final MongoMessage HLP_COUNT = create(3304);
  public static final MongoMessage HLP_DISTINCT = create(3305);
  public static final MongoMessage HLP_WHATSMYURI = create(3306);
  public static final MongoMessage HLP_BUILDINFO = create(3307);
  public static final MongoMessage HLP_HOSTINFO = create(3308);
  public static final MongoMessage HLP_PING = create(3309);
  public static final MongoMessage HLP_ISMASTER = create(3310);
  public static final MongoMessage HLP_CONNECTIONSTATUS = create(3311);
  public static final MongoMessage HLP_SERVERSTATUS = create(3312);
  public static final MongoMessage HLP_LISTCOMMANDS = create(3313);

  // error messages

  public static final MongoMessage HLP_GETLASTERROR = create(3314);
  public static final MongoMessage HLP_RESETERROR = create(3315);

  // databases/collections/indexes

  public static final MongoMessage HLP_CREATE = create(3316);
  public static final MongoMessage HLP_DROP = create(3317);

  public static final MongoMessage HLP_LISTCOLLECTIONS = create(3318);
  public static final MongoMessage HLP_LISTDATABASES = create(3319);
  public static final MongoMessage HLP_LISTINDEXES = create(3320);

  public static final MongoMessage HLP_COLLSTATS = create(3321);
  public static final MongoMessage HLP_DBSTATS = create(3322);
  public static final MongoMessage HLP_DATASIZE = create(3323);

  public static final MongoMessage HLP_CREATEINDEXES = create(3324);
  public static final MongoMessage HLP_DROPINDEXES = create(3325);

  // cursors

  public static final MongoMessage HLP_GETMORE = create(3326);
  public static final MongoMessage HLP_KILLCURSORS= create(3327);

  // data

  public static final MongoMessage HLP_INSERT = create(3328);
  public static final MongoMessage HLP_UPDATE = create(3329);
  public static final MongoMessage HLP_DELETE = create(3330);
  public static final MongoMessage HLP_FIND = create(3331);
  public static final MongoMessage HLP_FINDANDMODIFY= create(3332);

  // authentication

  public static final MongoMessage HLP_LOGOUT = create(3333);

  // internal

  public static final MongoMessage HLP_INTERNAL = create(3334);

  /**
   * Jumps from 3334 to 3342, leaving 3335 through 3341 unassigned; the remaining help keys run
   * without gaps up to 3352.
   */
  public static final MongoMessage HLP_DROPDATABASE= create(3342);
  public static final MongoMessage HLP_HELLO = create(3343);
  public static final MongoMessage HLP_VALIDATE = create(3344);
  public static final MongoMessage HLP_EXPLAIN = create(3345);

  public static final MongoMessage HLP_ABORTTRANSACTION = create(3346);
  public static final MongoMessage HLP_COMMITTRANSACTION = create(3347);

  public static final MongoMessage HLP_IDX_LENGTH_TOO_LONG = create(3348);

  public static final MongoMessage HLP_CREATESEARCHINDEXES = create(3349);
  public static final MongoMessage HLP_DROPSEARCHINDEXES = create(3350);

  public static final MongoMessage HLP_COLLMOD = create(3351);
  public static final MongoMessage HLP_RENAMECOLLECTION = create(3352);

  /**
   * A separate block for PSH-named constants, starting at 4000 and running consecutively to 4020;
   * later PSH constants are declared inside the 45xx run instead.
   */
  public static final MongoMessage PSH_STAGE_NOT_SUPPORT = create(4000);
  public static final MongoMessage PSH_ACCUM_NOT_SUPPORT = create(4001);
  public static final MongoMessage PSH_ACCUM_NOT_SUPPORT2 = create(4002);
  public static final MongoMessage PSH_BAD_QUOT_ID = create(4003);
  public static final MongoMessage PSH_BAD_OUT2 = create(4004);
  public static final MongoMessage PSH_BAD_OUT3 = create(4005);
  public static final MongoMessage PSH_BAD_OUT4 = create(4006);
  public static final MongoMessage PSH_OP_NOT_SUPPORT = create(4007);
  public static final MongoMessage PSH_EXPR_NOT_SUPPORT = create(4008);
  public static final MongoMessage PSH_OP_FIELD_NOT_SUPPORT = create(4009);
  public static final MongoMessage PSH_OP_FIELD_MISSING = create(4010);
  public static final MongoMessage PSH_OP_INVALID_ARGS = create(4011);
  public static final MongoMessage PSH_STAGE_FIELD_NOT_SUPPORT = create(4012);
  public static final MongoMessage PSH_BAD_EXPR = create(4013);
  public static final MongoMessage PSH_OP_NON_ARRAY_INPUT = create(4014);
  public static final MongoMessage PSH_NON_OBJECT_INPUT = create(4015);
  public static final MongoMessage PSH_DOLLAR_SQL_19c = create(4016);
  public static final MongoMessage PSH_OP_NON_STRING_INPUT = create(4017);
  public static final MongoMessage PSH_OP_NON_DATE_INPUT = create(4018);
  public static final MongoMessage PSH_EMPTY_ARRAY_INPUT = create(4019);
  public static final MongoMessage PSH_REFERENCE_FLD = create(4020);

  // index

  public static final MongoMessage RR_UNSUPPORTED_IDX_DROP = create(4500);
  /**
   * The topic comments in this region do not reset the numbering. From 4500 here, the keys climb
   * by one through the index, conversion, cursor and vector groups and end at 4567 with no gap.
   */
  public static final MongoMessage RR_UNSUPPORTED_WILDCARD_IDX = create(4501);
  public static final MongoMessage RR_WRONG_IDX_SPEC_VALUE = create(4502);
  public static final MongoMessage RR_WRONG_IDX_NAME_TYPE = create(4503);
  public static final MongoMessage RR_UNSUPPORTED_IDX_TYPE = create(4504);
  public static final MongoMessage RR_UNSUPPORTED_TEXT_IDX_TYPE = create(4505);
  public static final MongoMessage RR_UNSUPPORTED_TEXT_MV_IDX_TYPE = create(4506);

  // conversion

  public static final MongoMessage RR_NUMERIC_VALUE_OUT_OF_RANGE = create(4507);
  public static final MongoMessage RR_INVALID_DATE_VALUE = create(4508);
  public static final MongoMessage RR_UNSUPPORTED_DECIMAL128_VALUE = create(4509);
  public static final MongoMessage RR_UNSUPPORTED_COLLECTION_TYPE = create(4510);
  public static final MongoMessage RR_INVALID_BSON_CONVERTION = create(4511);
  public static final MongoMessage RR_INVALID_BSON_TYPE = create(4512);

  // cursors

  public static final MongoMessage RR_CURSOR_INVALID_ACCESS = create(4513);
  public static final MongoMessage RR_CURSOR_PERMISSION = create(4514);

  public static final MongoMessage RR_INVALID_ID_TYPE = create(4515);

  public static final MongoMessage RR_INVALID_ARR_OPERATOR = create(4516);
  public static final MongoMessage RR_NESTED_DOLLAR_ARR_OP = create(4517);
  public static final MongoMessage RR_INVALID_FIELD_NAME_START = create(4518);
  public static final MongoMessage RR_INVALID_FIELD_NAME_END = create(4519);
  public static final MongoMessage RR_MISSING_ARR_FILT_IN_PATH = create(4520);

  public static final MongoMessage RR_MAX_ROW_EXCEEDED = create(4521);
  public static final MongoMessage RR_MAX_ROW_EXCEEDED_UPD = create(4522);

  public static final MongoMessage RR_NOT_FIRST_STAGE_IN_PIPELINE = create(4523);
  /**
   * These two constants carry neither an RR_ nor an EX_ name, yet take keys 4524 and 4525 in the
   * same run; they are built like every neighbour, with a null expected prefix.
   */
  public static final MongoMessage WARN_PROPERTY_NOT_SUPP = create(4524);
  public static final MongoMessage COMMAND_NOT_SUPP = create(4525);

  //
  // vector search and similar operators
  //

  public static final MongoMessage RR_MULTI_VECTOR_INDEXES = create(4526);
  public static final MongoMessage RR_INVALID_FIELD_VALUE = create(4527);
  public static final MongoMessage RR_INVALID_FIELD_SIMILARITY = create(4528);
  public static final MongoMessage RR_MULTI_SIMILARITY_UNSUPPORTED = create(4529);
  public static final MongoMessage RR_UNSUPPORTED_VECT_TYPE = create(4530);

  /**
   * PSH-named constants resume at 4531 inside the 45xx run, apart from the 4000-4020 block, so the
   * same name prefix spans two numeric ranges.
   */
  public static final MongoMessage PSH_VALUE_NOT_SUPPORTED = create(4531);
  public static final MongoMessage PSH_INVALID_ARG = create(4532);
  public static final MongoMessage PSH_INVALID_INPUT = create(4533);
  public static final MongoMessage PSH_INVALID_LENGTH = create(4534);
  public static final MongoMessage PSH_INVALID_STRING_CONVERSION = create(4535);

  public static final MongoMessage PSH_FORMAT_NOT_SPECIFIED_TO_BINDATA = create(4536);
  public static final MongoMessage PSH_FORMAT_NOT_SPECIFIED_FROM_BINDATA = create(4537);
  public static final MongoMessage PSH_INVALID_FORMAT_BINDATA_CONVERSION = create(4538);
  public static final MongoMessage PSH_INVALID_FORMAT = create(4539);
  public static final MongoMessage PSH_SUBTYPE_CONSTRAINT = create(4540);
  public static final MongoMessage PSH_INVALID_SUBTYPE = create(4541);

  public static final MongoMessage RR_FIRST_STAGE = create(4542);

  public static final MongoMessage RR_CHANGE_STREAM_NOT_SUPP = create(4543);
  public static final MongoMessage RR_COLL_MOD_SUP_ONE = create(4544);
  public static final MongoMessage RR_INCOMPAT_CHANGESTREAM = create(4545);

  public static final MongoMessage RR_CHANGESTREAM_NOT_ENABLED = create(4546);
  public static final MongoMessage RR_DOLLARSQL_NO_BATCH = create(4547);

  public static final MongoMessage RR_CHANGESTREAM_MISSING_ID = create(4548);
  public static final MongoMessage RR_CHANGESTREAM_RETENTION_BAD = create(4549);
  public static final MongoMessage RR_CHANGESTREAM_RETENTION_BAD2 = create(4550);

  public static final MongoMessage RR_INVALID_OPTION = create(4551);
  public static final MongoMessage RR_CHANGESTREAM_START_AFTER_BAD = create(4552);
  public static final MongoMessage RR_CHANGESTREAM_RESUME_INVALID = create(4553);
  public static final MongoMessage RR_CHANGESTREAM_BAD_TOKEN = create(4554);
  public static final MongoMessage RR_CHANGESTREAM_IMAGE_NOT_AVAIL = create(4555);

  public static final MongoMessage PSH_OUT_WITH_DIFF_USER_AND_NON_NATIVE = create(4556);
  public static final MongoMessage RR_INVALID_COUNT_OPTION = create(4557);
  public static final MongoMessage RR_INVALID_LET_VAR_NAME = create(4558);
  public static final MongoMessage RR_UNSUPPORTED_DOUBLE_VALUE = create(4559);

  public static final MongoMessage RR_TYPE_REQUIRES_STRING_OR_INT = create(4560);
  public static final MongoMessage RR_TYPE_VALUE_NOT_SUPPORTED = create(4561);

  public static final MongoMessage RR_N_EXPRESSION_NOT_AN_INTEGER = create(4562);
  public static final MongoMessage RR_INVALID_BUCKETAUTO = create(4563);

  public static final MongoMessage RR_INV_FIRST_LAST_N_ACC = create(4564);
  public static final MongoMessage PSH_SUBSTR_DEPRECATED = create(4565);
  public static final MongoMessage RR_ANALYZER_ON_DOCUMENT_FIELD = create(4566);
  /**
   * 4567 is the highest key below the 5000 block; whatever key a new constant takes must differ
   * from each key declared in this class.
   */
  public static final MongoMessage RR_SINGLE_SEARCH_INDEX = create(4567);

  // $jsonSchema

  public static final MongoMessage JSCHEMA_UNSUPPORTED_TYPE = create(5000);
  /**
   * Schema-related keys start a new range at 5000 and run to 5002, the highest key in the class.
   */
  public static final MongoMessage JSCHEMA_INVALID_ARRAY_TYPE = create(5001);
  public static final MongoMessage JSCHEMA_INVALID_NATIVE = create(5002);

  private static final String bundleName = "oracle.ml.Messages";

  /**
   * Loaded once, with the JVM default locale, when the class initialises. If no bundle with this
   * base name can be found, getBundle throws MissingResourceException, class initialisation fails,
   * and the first use of any constant raises ExceptionInInitializerError. Because this initialiser
   * comes after all the constants, the field is still null while each constant is being
   * constructed.
   */
  private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("oracle.ml.Messages");

  // these need special handling with respect to the name
  String expectedPrefix;

  /**
   * Only the two factories below call this, and only from the static initialisers above. The key
   * goes to Message, and the prefix is kept in the package-private field expectedPrefix.
   */
  private MongoMessage(final int key, final String prefix)
  {
    // super(key) runs before expectedPrefix is assigned, so a call to getExpectedPrefix reached
    // from inside the Message constructor would see null, even for key 59. Static initialisation
    // has not yet reached MESSAGES at that point either, so getBundle would also return null
    // there.
    super(key);
    // The value is null for every constant except the key-59 one, which stores "CommandNotFound".
    // The field is package-private, so classes in oracle.ml can read it directly as well as
    // through getExpectedPrefix.
    expectedPrefix = prefix;
  }

  /**
   * One-argument factory, used by every constant but one; it passes null as the prefix, so
   * getExpectedPrefix returns null for those constants.
   */
  private static MongoMessage create(final int key)
  {
    return new MongoMessage(key, null);
  }

  /**
   * Two-argument factory, called only for the key-59 constant at the top of the class. That
   * constant's key lies below the 1301 error range, and its prefix string is the only non-null
   * value ever stored in expectedPrefix.
   */
  private static MongoMessage create(final int key, final String prefix)
  {
    return new MongoMessage(key, prefix);
  }

  /**
   * Hook override: every constant returns the same static bundle rather than loading its own, so
   * the lookup happens only once for the whole class.
   */
  @Override
  protected ResourceBundle getBundle()
  {
    // Returns the bundle captured at class initialisation, so a later change of the default locale
    // does not change it. Before the MESSAGES initialiser has run, this returns null.
    return MESSAGES;
  }

  @Override
  protected String getExpectedPrefix()
  {
    // The value differs per constant rather than being class-wide: "CommandNotFound" for key 59
    // and null for every other constant.
    return expectedPrefix;
  }

  // RR = "report"
  // EX = "error"
  // HLP = "help"

  protected String getPrefix()
  {
    // A fixed prefix, identical for every key whether its name starts with RR, EX, HLP, PSH or
    // anything else; unlike getExpectedPrefix, it never depends on the instance.
    return "MONGO";
  }

}
