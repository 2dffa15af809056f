/*
 * Stand-in for the web API, for running and testing the app off-line: the records it holds, kept
 * per entity as Jackson trees, and the filters, ordering and rendering of its answers.
 */
package standin.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Records by entity and id. Filters are the client's JSON objects: keys are ANDed, "or" holds
 * alternatives, a nested object filters the record a reference names (REFS) or an embedded
 * object, and key suffixes pick the operator.
 */
class Store {

	static final ObjectMapper M = new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS);
	/** Keys naming a record of another entity as {"id":n}. Other nested objects are embedded. */
	static final Map<String, String> REFS = Map.of("group", "Group", "member", "FidelityMember",
			"campaign", "Campaign", "item", "Item", "catalog", "Catalog", "user", "User");
	/** In events these references go out as bare ids (JsonMemberDeserializer, JsonCampaignDeserializer). */
	private static final Set<String> EVENTS = Set.of("AdEvent", "Sent", "FidResa");
	private static final Set<String> SCALAR_REFS = Set.of("member", "campaign", "user");
	private static final Map<String, String> ALIASES = Map.of("RestrictedGroup", "Group", "SMS", "Campaign");
	// Longer suffixes first, "_not_in" before "_in".
	private static final String[] OPS = { "_not_in", "_in", "_not_like", "_like", "_contains", "_ends_with",
			"_not_equal", "_is_not_null", "_is_null", "_op_ge", "_op_le", "_ge", "_le" };
	private static final Pattern DISTANCE = Pattern.compile(
			"sqrt\\(\\(pow\\((?:\\w+\\.)?clong-(\\S+?),2\\)\\)\\+\\(pow\\((?:\\w+\\.)?clat-(\\S+?),2\\)\\)\\)\\s*(\\w*)");

	private final Map<String, Map<Long, ObjectNode>> records = new HashMap<>();
	/** The seed file: entity arrays under capitalised keys, plus apiKeys, clientCusto and images. */
	final JsonNode seed;

	Store(String seedPath) throws IOException {
		seed = M.readTree(new File(seedPath));
		seed.fields().forEachRemaining(e -> {
			if (Character.isUpperCase(e.getKey().charAt(0))) {
				for (JsonNode r : e.getValue()) {
					table(e.getKey()).put(r.get("id").asLong(), (ObjectNode) r);
				}
			}
		});
	}

	/** The entity a JSON key names: "com.obrorix.secu.RestrictedGroup" gives "Group". */
	static String entity(String name) {
		String simple = name.substring(name.lastIndexOf('.') + 1);
		return ALIASES.getOrDefault(simple, simple);
	}

	private Map<Long, ObjectNode> table(String entity) {
		return records.computeIfAbsent(entity, k -> new LinkedHashMap<>());
	}

	ObjectNode get(String entity, JsonNode id) {
		return id == null || !id.asText().matches("\\d+") ? null : table(entity).get(Long.parseLong(id.asText()));
	}

	ObjectNode create(String entity, ObjectNode rec) {
		Map<Long, ObjectNode> t = table(entity);
		long id = t.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
		rec.put("id", id);
		t.put(id, rec);
		return rec;
	}

	List<ObjectNode> find(String entity, JsonNode filter) {
		List<ObjectNode> found = new ArrayList<>();
		for (ObjectNode r : table(entity).values()) {
			if (matches(r, filter)) {
				found.add(r);
			}
		}
		return found;
	}

	ObjectNode first(String entity, JsonNode filter) {
		List<ObjectNode> found = find(entity, filter);
		return found.isEmpty() ? null : found.get(0);
	}

	private boolean matches(JsonNode rec, JsonNode filter) {
		for (Map.Entry<String, JsonNode> e : (Iterable<Map.Entry<String, JsonNode>>) filter::fields) {
			if (!matches(rec, e.getKey(), e.getValue())) {
				return false;
			}
		}
		return true;
	}

	private boolean matches(JsonNode rec, String key, JsonNode value) {
		JsonNode sub = object(value);
		if ("or".equalsIgnoreCase(key) && sub != null) {
			for (Map.Entry<String, JsonNode> e : (Iterable<Map.Entry<String, JsonNode>>) sub::fields) {
				if (matches(rec, e.getKey(), e.getValue())) {
					return true;
				}
			}
			return sub.isEmpty();
		}
		if (sub != null) {
			JsonNode target = REFS.containsKey(key) ? get(REFS.get(key), rec.path(key).get("id")) : rec.get(key);
			return target != null && target.isObject() && matches(target, sub);
		}
		String field = key, op = "";
		int c = key.indexOf("_converterClass_");
		if (c >= 0) {
			field = key.substring(0, c);
			op = key.substring(c + "_converterClass_".length());
		} else {
			for (String o : OPS) {
				if (key.toLowerCase().endsWith(o)) {
					field = key.substring(0, key.length() - o.length());
					op = o.replace("_op_", "_");
					break;
				}
			}
		}
		JsonNode f = rec.get(field);
		boolean isNull = f == null || f.isNull();
		String v = value.asText(), text = isNull ? "" : f.isValueNode() ? f.asText() : f.toString();
		List<String> values = Arrays.stream(v.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
		switch (op) {
			case "_is_null": return isNull == "1".equals(norm(v));
			case "_is_not_null": return isNull != "1".equals(norm(v));
			case "_in": return values.stream().anyMatch(x -> same(f, x));
			case "_not_in": return values.stream().noneMatch(x -> same(f, x));
			case "_like": return like(text, v);
			case "_not_like": return !like(text, v);
			case "_contains": return text.toLowerCase().contains(v.toLowerCase());
			case "_ends_with": return text.toLowerCase().endsWith(v.toLowerCase());
			case "_not_equal": return !same(f, v);
			case "_ge": return !isNull && compare(text, v) >= 0;
			case "_le": return !isNull && compare(text, v) <= 0;
			case "": return same(f, v);
			default: // a converter class: passwords through MobilePasswordDecoder, any other compared as sent
				return op.endsWith("MobilePasswordDecoder") ? !isNull && passwordMatches(text, v) : same(f, v);
		}
	}

	/** A nested filter, also when the client sent it as JSON text. */
	private static JsonNode object(JsonNode value) {
		if (value.isTextual() && value.asText().trim().startsWith("{")) {
			try {
				return M.readTree(value.asText());
			} catch (IOException e) {
				return null;
			}
		}
		return value.isObject() ? value : null;
	}

	/** Equality where "1"/"true", "0"/"false" and numbers written as text compare equal. */
	static boolean same(JsonNode f, String v) {
		return f != null && !f.isNull() && !f.isMissingNode() && norm(f.isValueNode() ? f.asText() : f.toString()).equals(norm(v));
	}

	private static String norm(String s) {
		if ("true".equalsIgnoreCase(s)) {
			return "1";
		}
		if ("false".equalsIgnoreCase(s)) {
			return "0";
		}
		try {
			return new BigDecimal(s.trim()).stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			return s;
		}
	}

	/** Numbers by value, other text (dates as "yyyy-MM-dd[ HH:mm:ss]" included) in text order. */
	private static int compare(String a, String b) {
		try {
			return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	/** SQL LIKE, case-insensitive; a pattern without '%' matches anywhere in the text. */
	private static boolean like(String text, String pattern) {
		String p = pattern.contains("%") ? pattern : "%" + pattern + "%";
		StringBuilder regex = new StringBuilder();
		for (char ch : p.toCharArray()) {
			regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
	}

	/**
	 * A plain password must equal the stored one. The app's RSA-encrypted ones (128 bytes in
	 * URL-safe Base64) can't be decrypted here and are taken as matching.
	 */
	static boolean passwordMatches(String stored, String given) {
		if (stored.equals(given)) {
			return true;
		}
		try {
			return Base64.getUrlDecoder().decode(given.trim()).length == 128;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** ORDERBY: "[alias.]field [asc|desc]" or the distance to a point from the record's (group's) address. */
	void sort(List<ObjectNode> list, String orderBy) {
		if (orderBy == null || orderBy.isBlank()) {
			return;
		}
		Matcher d = DISTANCE.matcher(orderBy.trim());
		Comparator<ObjectNode> cmp;
		String direction;
		if (d.find()) {
			double x = Double.parseDouble(d.group(1)), y = Double.parseDouble(d.group(2));
			direction = d.group(3);
			cmp = Comparator.comparing((ObjectNode r) -> distance(r, x, y), Comparator.nullsLast(Comparator.naturalOrder()));
		} else {
			String[] p = orderBy.trim().split("\\s+");
			String field = p[0].substring(p[0].indexOf('.') + 1);
			direction = p.length > 1 ? p[1] : "";
			cmp = Comparator.comparing((ObjectNode r) -> r.hasNonNull(field) ? r.get(field).asText() : null,
					Comparator.nullsFirst(Store::compare));
		}
		list.sort("desc".equalsIgnoreCase(direction) ? cmp.reversed() : cmp);
	}

	private Double distance(ObjectNode r, double clong, double clat) {
		JsonNode a = r.get("address");
		if (a == null) {
			ObjectNode group = get("Group", r.path("group").get("id"));
			a = group == null ? null : group.get("address");
		}
		if (a == null || !a.hasNonNull("clong") || !a.hasNonNull("clat")) {
			return null;
		}
		return Math.hypot(a.get("clong").asDouble() - clong, a.get("clat").asDouble() - clat);
	}

	/** The record as answered: references whole (a group with its address), or bare ids in events. */
	ObjectNode render(String entity, ObjectNode rec) {
		return render(entity, rec, 0);
	}

	private ObjectNode render(String entity, ObjectNode rec, int depth) {
		ObjectNode out = rec.deepCopy();
		for (Map.Entry<String, String> ref : REFS.entrySet()) {
			JsonNode id = out.path(ref.getKey()).get("id");
			ObjectNode target = get(ref.getValue(), id);
			if (id != null && EVENTS.contains(entity) && SCALAR_REFS.contains(ref.getKey())) {
				out.set(ref.getKey(), id);
			} else if (target != null && depth < 3) {
				out.set(ref.getKey(), render(ref.getValue(), target, depth + 1));
			}
		}
		return out;
	}
}
