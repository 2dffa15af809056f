/*
 * Stand-in for the web API, for running and testing the app off-line: the work it does beyond
 * storing records (persist with the entity rules, the check-in rule, the card view, the AFSCM hub).
 */
package standin.api;

import static standin.api.Store.M;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class Rules {

	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private final Store store;

	Rules(Store store) {
		this.store = store;
	}

	static ObjectNode apiReturn(String code, String message, JsonNode id, String errorCode) {
		ObjectNode out = M.createObjectNode();
		ObjectNode r = out.putObject("ApiReturn").put("code", code).put("message", message);
		if (id != null) {
			r.put("id", id.asText());
		}
		if (errorCode != null) {
			r.put("errorCode", errorCode).put("errorTrad", message);
		}
		return out;
	}

	private static String now() {
		return LocalDateTime.now().format(DATE_TIME);
	}

	private static ObjectNode inGroup(ObjectNode filter, JsonNode idGroup) {
		filter.putObject("group").put("id", idGroup.asText());
		return filter;
	}

	/** Merges into the record whose id is given, or creates one with the next id. */
	ObjectNode persist(String entity, ObjectNode data) {
		for (String ref : Store.REFS.keySet()) {
			JsonNode id = data.path(ref).get("id");
			if (id != null) {
				data.putObject(ref).put("id", id.asLong());
			}
		}
		if (data.hasNonNull("id")) {
			ObjectNode rec = store.get(entity, data.remove("id"));
			if (rec == null) {
				return apiReturn("ERROR", "No object found with this id", null, "NOT_FOUND");
			}
			rec.setAll(data);
			return apiReturn("OK", "Object updated", rec.get("id"), null);
		}
		if ("AlphaMember".equals(entity)) {
			data.put("uniqueId", UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
		} else if ("FidelityMember".equals(entity)) {
			data.put("dateCreate", now());
			if (!data.has("actif")) {
				data.put("actif", "1");
			}
		} else if ("FidResa".equals(entity)) {
			String refused = spend(data);
			if (refused != null) {
				return apiReturn("ERROR", refused, null, "REFUSED");
			}
		} else if ("AdEvent".equals(entity)) {
			count(data);
		} else if ("Sent".equals(entity)) {
			String refused = send(data);
			if (refused != null) {
				return apiReturn("ERROR", refused, null, "REFUSED");
			}
			if (!data.has("startDate")) {
				data.put("startDate", data.path("date").asText(now()));
			}
		}
		return apiReturn("OK", "Object created", store.create(entity, data).get("id"), null);
	}

	/** A gift reservation spends the item's points from the member's card in the group and one unit of stock. */
	private String spend(ObjectNode resa) {
		ObjectNode item = store.get("Item", resa.path("item").get("id"));
		ObjectNode card = store.get("FidelityMember", resa.path("member").get("id"));
		JsonNode group = resa.path("group").path("id");
		if (item == null || card == null) {
			return "Unknown item or member";
		}
		if (!group.isMissingNode() && !Store.same(card.path("group").path("id"), group.asText())) {
			card = store.first("FidelityMember", inGroup(M.createObjectNode()
					.put("idAlpha", card.path("idAlpha").asText()).put("actif", "1"), group));
			if (card == null) {
				return "No card in this group";
			}
		}
		int quantity = resa.path("quantite").asInt(1), points = item.path("point").asInt() * quantity;
		if (card.path("nbPoint").asInt() < points) {
			return "Not enough points";
		}
		if (item.path("stock").asDouble() < quantity) {
			return "Out of stock";
		}
		card.put("nbPoint", card.path("nbPoint").asInt() - points);
		item.put("stock", item.path("stock").asDouble() - quantity);
		return null;
	}

	/** A coupon sent for a campaign counts in its nbSent, up to nbMaxSent where that is above 0. */
	private String send(ObjectNode sent) {
		ObjectNode campaign = store.get("Campaign", sent.path("campaign").get("id"));
		if (campaign == null) {
			return null;
		}
		int count = campaign.path("nbSent").asInt(), max = campaign.path("nbMaxSent").asInt();
		if (max > 0 && count >= max) {
			return "No more coupons for this deal";
		}
		campaign.put("nbSent", count + 1);
		return null;
	}

	/** The point, amount and credit events add fvalue to the member's counters. */
	private void count(ObjectNode event) {
		String type = event.path("type").asText();
		String field = "addPoint".equals(type) ? "Point" : "addCA".equals(type) ? "CA" : "addCredit".equals(type) ? "Credit" : null;
		ObjectNode member = store.get("FidelityMember", event.path("member").get("id"));
		if (field == null || member == null) {
			return;
		}
		double value = event.path("fvalue").asDouble();
		String current = "CA".equals(field) ? "montantCA" : "nb" + field;
		for (String f : value > 0 ? List.of(current, "cumul" + field) : List.of(current)) {
			if ("Point".equals(field)) {
				member.put(f, member.path(f).asInt() + (int) value);
			} else {
				member.put(f, member.path(f).asDouble() + value);
			}
		}
	}

	/**
	 * The check-in at terminal tid (a Borne) of the member with this uniqueId: recorded with one
	 * point on the member's card in the terminal's group, and answered with the screen to show.
	 */
	ObjectNode checkin(String tid, String uniqueId) {
		ObjectNode out = M.createObjectNode();
		ObjectNode borne = store.first("Borne", M.createObjectNode().put("idExternal", String.valueOf(tid)));
		ObjectNode alpha = store.first("AlphaMember", M.createObjectNode().put("uniqueId", String.valueOf(uniqueId)));
		if (borne == null || alpha == null) {
			return out.put("ERROR", borne == null ? "Unknown terminal" : "Unknown member");
		}
		JsonNode group = borne.path("group").path("id");
		// A terminal may only name its group, whose store the app then opens.
		if (borne.path("openStore").asBoolean()) {
			return out.put("IDGROUP", group.asText());
		}
		ObjectNode card = store.first("FidelityMember",
				inGroup(M.createObjectNode().put("idAlpha", alpha.get("id").asText()).put("actif", "1"), group));
		if (card == null) {
			out.putObject("WARNING").put("MESSAGE", "MEMBER").put("IDGROUP", group.asText());
			return out;
		}
		ObjectNode event = M.createObjectNode().put("type", "BADGE").put("univers", "CHECKIN")
				.put("idExternal", tid).put("fvalue", 1.0).put("date", now());
		event.putObject("member").put("id", card.get("id").asLong());
		event.putObject("group").put("id", group.asLong());
		store.create("AdEvent", event);
		int points = card.path("nbPoint").asInt() + 1;
		card.put("nbPoint", points).put("cumulPoint", card.path("cumulPoint").asInt() + 1);
		out.put("anim", "+1").put("display", "+1 point, " + points + " in all").put("idGroup", group.asText());

		// A full stamp card gives the card's reward coupon.
		ObjectNode view = store.first("CardView", inGroup(M.createObjectNode(), group));
		int stamps = view == null ? 0 : view.path("nbStamp").asInt();
		ObjectNode reward = view == null ? null : store.get("Campaign", view.get("reward"));
		if (stamps > 0 && reward != null && points % stamps == 0) {
			ObjectNode sent = M.createObjectNode().put("type", "COUPON").put("message", reward.path("descr").asText())
					.put("date", now()).put("startDate", now()).put("endDate", reward.path("dateValidUntil").asText());
			sent.putObject("member").put("id", card.get("id").asLong());
			sent.putObject("group").put("id", group.asLong());
			sent.putObject("campaign").put("id", reward.get("id").asLong());
			store.create("Sent", sent);
			out.put("anim", "COUPON").put("display", reward.path("descr").asText());
			out.putObject("component").put("image", reward.path("image").asText()).put("descr", reward.path("descr").asText());
		}
		// A terminal may set its own screen (FB, URLCheckin) and text.
		if (borne.has("anim")) {
			out.put("anim", borne.get("anim").asText()).put("display", borne.path("display").asText());
		}
		return out;
	}

	/** CardView.do: the group's card (background, logo, buffer (stamp), description, nbStamp, tags). */
	ObjectNode cardView(String idGroup) {
		ObjectNode view = store.first("CardView", inGroup(M.createObjectNode(), M.getNodeFactory().textNode(String.valueOf(idGroup))));
		ObjectNode out = view == null ? M.createObjectNode() : view.deepCopy();
		out.remove(List.of("id", "group", "reward"));
		return out;
	}

	/**
	 * The AFSCM hub pages: installv2.jsp starts the cardlet install (cardletState 1, in progress)
	 * and records the MIDlet state, notifyMmiInstalled.jsp records the MIDlet state, and
	 * notifyCardletInstalled.jsp marks the cardlet installed (cardletState 0).
	 */
	ObjectNode afscm(String page, Map<String, String> params) throws IOException {
		JsonNode sent = M.readTree(params.getOrDefault("alpha", "{}")).path("AlphaMember");
		ObjectNode alpha = store.get("AlphaMember", sent.get("id"));
		ObjectNode out = M.createObjectNode();
		if (alpha == null) {
			return out.put("ERROR", "Unknown member");
		}
		if (!page.startsWith("notifyCardlet")) {
			alpha.set("midletState", sent.get("midletState"));
		}
		if (!page.startsWith("notifyMmi")) {
			alpha.put("cardletState", page.startsWith("install") ? 1 : 0);
		}
		if (params.containsKey("mobile")) {
			alpha.put("mobile", params.get("mobile"));
		}
		out.set("AlphaMember", store.render("AlphaMember", alpha));
		return out;
	}
}
