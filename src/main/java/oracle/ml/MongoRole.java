/*
 * Maps the built-in Mongo role names to integer flag codes and back, and models a role as an owner
 * plus role name pair. The static block fills the name-to-code table first and then derives the
 * code-to-name and code-to-BsonString tables from it, so all three tables hold the same ten roles.
 * Each instance works out its built-in code once, in the constructor, through roleNameToCode.
 */
package oracle.ml;

import java.util.HashMap;
import java.util.Map;

import org.bson.BsonString;

/**
 * Mongo user role.
 * 
 */
public class MongoRole {
	/**
	 * Each code is a distinct power of two, so several codes can be ORed into one int without
	 * overlap; the codes from 256 up sit above the low byte.
	 */
	public static final int ROLE_READ = 1;
	public static final int ROLE_READ_WRITE = 2;
	public static final int ROLE_DB_ADMIN = 4;
	public static final int ROLE_USER_ADMIN = 8;
	public static final int ROLE_DB_OWNER = 16;
	public static final int ROLE_READ_ANY = 256;
	public static final int ROLE_READ_WRITE_ANY = 512;
	public static final int ROLE_DB_ADMIN_ANY = 1024;
	public static final int ROLE_USER_ADMIN_ANY = 2048;
	public static final int ROLE_ROOT = 4096;
	
	private static HashMap<String,Integer> nameToCode = new HashMap(10);
	private static HashMap<Integer,String> codeToName = new HashMap(10);
	private static HashMap<Integer,BsonString> codeToBson = new HashMap(10);
	
	static {
		nameToCode.put("read", ROLE_READ );
		nameToCode.put("readWrite", ROLE_READ_WRITE );
		nameToCode.put("dbAdmin", ROLE_DB_ADMIN );
		nameToCode.put("userAdmin", ROLE_USER_ADMIN );
		nameToCode.put("dbOwner", ROLE_DB_OWNER );
		nameToCode.put("readAnyDatabase", ROLE_READ_ANY );
		nameToCode.put("readWriteAnyDatabase", ROLE_READ_WRITE_ANY );
		nameToCode.put("dbAdminAnyDatabase", ROLE_DB_ADMIN_ANY );
		nameToCode.put("userAdminAnyDatabase", ROLE_USER_ADMIN_ANY );
		nameToCode.put("root", ROLE_ROOT );
		for(Map.Entry<String,Integer> entry : nameToCode.entrySet()) {
			String rname = entry.getKey();
			Integer rcode = entry.getValue();
			codeToName.put(rcode,rname);
			codeToBson.put( rcode, new BsonString(rname) );
		}
	}
	
	public final String owner;
	public final String rolename;
	
	/**
	 * Integer representation of rolename if it has one.
	 * Otherwise 0.
	 */
	final int builtInCode;

	/**
	 * Both owner and rolename must be non-null, because hashCode and equals call methods on both;
	 * builtInCode is 0 for any name outside the ten built-in roles.
	 */
	MongoRole(String owner, String rolename) {
		this.owner = owner;
		this.rolename = rolename;
		this.builtInCode = roleNameToCode(rolename);
	}

	public int hashCode() {
		return owner.hashCode() ^ rolename.hashCode();
	}
	
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof MongoRole)) return false;
		MongoRole x = (MongoRole) obj;
		return owner.equals(x.owner) && this.rolename.equals(x.rolename);
	}
	
	public static int roleNameToCode(String roleName) {
		Integer code = nameToCode.get(roleName);
		if (code == null) return 0;
		return code.intValue();
	}
	
	/**
	 * Only the ten single codes have an entry, so 0, unknown codes or ORed combinations such as 3
	 * return null.
	 */
	public static BsonString getBsonRoleName(int code) {
		return codeToBson.get(code);
	}

}
