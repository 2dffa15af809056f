package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.api.ObrorixException;
import com.obrorix.smartLib.bean.AdEvent;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FidelityMemberController {

	/**
	 * Se base sur le pseudo et le mot de passe du {@link FidelityMember} et
	 * sur la cl&eacute; API des pr&eacute;f&eacute;rences de l'application
	 * Android pour cr&eacute;er les informations de connexion.
	 * 
	 * <p>
	 * L'url appel&eacute;e est celle des pr&eacute;f&eacute;rences, ou
	 * l'url par d&eacute;faut
	 * 
	 * @param fm
	 *            le {@link FidelityMember} &agrave; persister
	 * @param context
	 *            le contexte de l'application Android
	 */
	public static ObrorixApiReturn save(Context context, FidelityMember fm) {
		// Falls back to the given default endpoint when the application preferences hold no URL.
		String url =ObrorixUtil.loadUrlWithPref(context, "https://asp.service.example/apiv1/webapi.do");
		return save(context, fm, url);
	}

	/**
	 * Se base sur l'argument user pour cr&eacute;er les informations de
	 * connexion.
	 * 
	 * <p>
	 * L'url appel&eacute;e est celle des pr&eacute;f&eacute;rences, ou
	 * l'url par d&eacute;faut
	 * 
	 * @param fm
	 *            le {@link FidelityMember} &agrave; persister
	 * @param u
	 *            permet de remplir les informations de connexion
	 * @param context
	 *            le contexte de l'application Android
	 */
	public static ObrorixApiReturn save(Context context, User u, FidelityMember fm) {
		String url = ObrorixUtil.loadUrlWithPref(context,"https://asp.service.example/apiv1/webapi.do");
		return save(context, u, fm, url);
	}

	/**
	 * Se base sur le pseudo et le mot de passe du {@link FidelityMember} et
	 * sur la cl&eacute; API des pr&eacute;f&eacute;rences de l'application
	 * Android pour cr&eacute;er les informations de connexion.
	 * 
	 * @param fm
	 *            le {@link FidelityMember} &agrave; persister
	 * @param url
	 *            url de destination de l'appel REST
	 * @param context
	 *            le contexte de l'application Android
	 */
	public static ObrorixApiReturn save(Context context, FidelityMember fm,
			String url) {
		String apikey = ObrorixUtil.getPreferences(context, "apikey");
		String login = fm.getPseudo();
		String password = fm.getPass();
		// Credentials have the form "apikey;login:password". For example, key K, pseudo bob and
		// password pw give "K;bob:pw". A null API key is written as the text "null".
		String basicAuth = new StringBuilder(String.valueOf(apikey)).append(";").append(login)
				.append(":").append(password).toString();
		return save(context, basicAuth, fm, url);
	}

	/**
	 * Se base sur l'argument user pour cr&eacute;er les informations de
	 * connexion.
	 * 
	 * @param fm
	 *            le {@link FidelityMember} &agrave; persister
	 * @param u
	 *            permet de remplir les informations de connexion
	 * @param url
	 *            url de destination de l'appel REST
	 * @param context
	 *            le contexte de l'application Android
	 */
	public static ObrorixApiReturn save(Context context, User u,
			FidelityMember fm, String url) {
		String apikey = ObrorixUtil.getPreferences(context, "apikey");
		String login = u.getLogin();
		String password = u.getPassword();
		// Same "apikey;login:password" form, but the login and password come from the User instead
		// of the member.
		String basicAuth = new StringBuilder(String.valueOf(apikey)).append(";").append(login)
				.append(":").append(password).toString();
		return save(context, basicAuth, fm, url);
	}

	/**
	 * Si {@code rootApiKey} n'est pas renseign&eacute;, cette m&eacute;thode va se baser sur la
	 * cl&eacute; API des pr&eacute;f&eacute;rences de l'application. Sinon, cette
	 * cl&eacute; va &ecirc;tre utilis&eacute;e &agrave; la place.
	 * 
	 * @param fm
	 *            le {@link FidelityMember} &agrave; persister
	 * @param rootApiKey
	 *            cl&eacute; d'autorisation rempla&ccedil;ant celle des
	 *            pr&eacute;f&eacute;rences
	 * @param url
	 *            url de destination de l'appel REST
	 * @param context
	 *            le contexte de l'application Android
	 */
	public static ObrorixApiReturn save(Context context, FidelityMember fm,
			String url, String rootApiKey) {
		String apikey = ObrorixUtil.getPreferences(context, "apikey");
		// An empty or null rootApiKey keeps the preference key. Any other value replaces it.
		if (!ObrorixUtil.isEmpty(rootApiKey))
			apikey = rootApiKey;

		String login = fm.getPseudo();
		String password = fm.getPass();
		String basicAuth = new StringBuilder(String.valueOf(apikey)).append(";").append(login)
				.append(":").append(password).toString();
		return save(context, basicAuth, fm, url);
	}

	/**
	 * Seul le {@code basicAuth} sert &agrave; l'authentification.
	 */
	public static ObrorixApiReturn save(Context context, String basicAuth,
			FidelityMember fm) {
		return save(context, basicAuth, fm, "");
	}

	/**
	 * Seul le {@code basicAuth} sert &agrave; l'authentification. Si
	 * {@code url} est vide, l'url par d&eacute;faut du builder est utilis&eacute;e.
	 */
	public static ObrorixApiReturn save(Context context, String basicAuth,
			FidelityMember fm, String url) {
		try {
			// Replaces the caller's group with one built only from the group id's string form,
			// before the request is sent. The caller's instance keeps this new group even if the
			// request fails. A member with no group or group id throws here, and the method
			// returns null.
			Group g = new Group(fm.getGroup().getId().toString());
			fm.setGroup(g);
			JSONObject json = new JSONObject();
			JSONObject jsonfm = new JSONObject(fm.toJSON());
			// The server expects the member wrapped under its simple class name, "FidelityMember".
			json.put(FidelityMember.class.getSimpleName(), jsonfm);

			ObrorixApiBuilder<FidelityMember> api = new ObrorixApiBuilder<FidelityMember>(
					FidelityMember.class, context);
			api.setObject(json);
			api.setBasicAuth(basicAuth);
			// An empty or null url keeps the builder's default endpoint.
			if (!ObrorixUtil.isEmpty(url))
				api.setUrl(url);

			ObrorixApiReturn aar = api.persist();

			// Dans le cas d'une inscription, l'id renvoy&eacute; par le serveur
			// est report&eacute; sur l'instance de fm
			if (fm.getId() == null && !"".equals(aar.getId()))
				fm.setId(aar.getId());

			return aar;
		} catch (JSONException e1) {
			Log.e("SMART_LIB",
					"FidelityMemberController.save : " + e1.getMessage(), e1);
		} catch (Exception e1) {
			Log.e("SMART_LIB",
					"FidelityMemberController.save : " + e1.getMessage(), e1);
		}

		// Any failure, whether in JSON building, a missing group or the request itself, is only
		// logged. The caller gets null.
		return null;
	}

	/**
	 * Ajoute des points au m&eacute;mbre et persiste l'{@link AdEvent}
	 * reli&eacute;
	 */
	public static ObrorixApiReturn addPoint(Context context, FidelityMember fm,
			Double points) {
		// Turns the increment into a target total and lets setPoint derive the delta. For example,
		// 10 points plus 2.5 gives a target of 12.5.
		return setPoint(context, fm, fm.getNbPoint() + points);
	}

	/**
	 * Ajoute des points au m&eacute;mbre et persiste l'{@link AdEvent}
	 * reli&eacute;
	 * 
	 * @param defaultLogin
	 *            transmis &agrave; {@link AdEventController} pour
	 *            l'authentification
	 */
	public static ObrorixApiReturn addPoint(Context context, FidelityMember fm,
			Double points, boolean defaultLogin) {
		return setPoint(context, fm, fm.getNbPoint() + points,
				defaultLogin);
	}

	/**
	 * Fixe le nombre de points du m&eacute;mbre et persiste l'{@link AdEvent}
	 * reli&eacute;
	 */
	public static ObrorixApiReturn setPoint(Context context,
			FidelityMember fm, Double points) {
		return setPoint(context, fm, points, false);
	}

	/**
	 * Fixe le nombre de points du m&eacute;mbre et persiste l'{@link AdEvent}
	 * reli&eacute;, dont la valeur est la diff&eacute;rence de points
	 * 
	 * @param defaultLogin
	 *            transmis &agrave; {@link AdEventController} pour
	 *            l'authentification
	 */
	public static ObrorixApiReturn setPoint(Context context,
			FidelityMember fm, Double points, boolean defaultLogin) {
		// The delta must be read before setNbPoint overwrites the current total. The stored total
		// is truncated by intValue but the event keeps the fractional delta. For example, 10
		// points and a target of 25.9 store 25 and send an fvalue of 15.9.
		double pointsToAdd = points - fm.getNbPoint();
		fm.setNbPoint(points.intValue());

		AdEvent event = new AdEvent();
		event.setType("addPoint");
		event.setMember(fm);
		event.setFvalue(pointsToAdd);
		// The event type is always "addPoint", even when the new total is lower and the delta is
		// negative.
		return AdEventController.save(context, event, defaultLogin);
	}

	/**
	 * Ajoute du chiffre d'affaires au m&eacute;mbre et persiste l'{@link AdEvent}
	 * reli&eacute;
	 */
	public static ObrorixApiReturn addCA(Context context, FidelityMember fm,
			Double ca) {
		return addCA(context, fm, ca, false);
	}

	/**
	 * Ajoute du chiffre d'affaires au m&eacute;mbre et persiste l'{@link AdEvent}
	 * reli&eacute;
	 * 
	 * @param defaultLogin
	 *            transmis &agrave; {@link AdEventController} pour
	 *            l'authentification
	 */
	public static ObrorixApiReturn addCA(Context context, FidelityMember fm,
			Double ca, boolean defaultLogin) {
		// The in-memory total changes before the event is saved. It is not restored if the save
		// fails.
		fm.setMontantCA(fm.getMontantCA() + ca);
		return addTofield(context, fm, ca, defaultLogin, "addCA");
	}

	/**
	 * Ajoute du cr&eacute;dit au m&eacute;mbre et persiste l'{@link AdEvent}
	 * reli&eacute;
	 */
	public static ObrorixApiReturn addCredit(Context context,
			FidelityMember fm, Double credit) {
		return addCredit(context, fm, credit, false);
	}

	/**
	 * Ajoute du cr&eacute;dit au m&eacute;mbre et persiste l'{@link AdEvent}
	 * reli&eacute;
	 * 
	 * @param defaultLogin
	 *            transmis &agrave; {@link AdEventController} pour
	 *            l'authentification
	 */
	public static ObrorixApiReturn addCredit(Context context,
			FidelityMember fm, Double credit, boolean defaultLogin) {
		// As with addCA, the local credit changes first and is kept even if the event save fails.
		fm.setNbCredit(fm.getNbCredit() + credit);
		return addTofield(context, fm, credit, defaultLogin, "addCredit");
	}

	/**
	 * Cr&eacute;e et persiste l'{@link AdEvent} de type {@code field} pour le
	 * m&eacute;mbre
	 */
	public static ObrorixApiReturn addTofield(Context context,
			FidelityMember fm, Double d, boolean defaultLogin, String field) {

		AdEvent event = new AdEvent();
		event.setType(field);
		event.setMember(fm);
		// fvalue carries the increment d, not the member's new total.
		event.setFvalue(d);
		event.setDate(new Date());
		return AdEventController.save(context, event, defaultLogin);
	}

	/**
	 * Modifie le nb de points, le montant du chiffre d'affaires ou le
	 * nb de cr&eacute;dit du {@link FidelityMember} en fonction du champs {@code field}
	 * et créé l'{@link AdEvent} correspondant
	 * <p>
	 * Cette méthode ne persiste ni les points/ca/crédit ni l'adEvent associ&eacute;
	 * 
	 * @param context
	 * @param fm
	 * @param d
	 *            nb de points/ca/crédit
	 * @param field
	 *            champs &agrave; modifier sur le membre
	 * @return l'{@link AdEvent} créé
	 */
	public static AdEvent createAdEvent(Context context, FidelityMember fm, Double d,
			String field) {

		// An unknown field leaves the member unchanged but still yields an event of that type. For
		// "addPoint" the increment is truncated, so 2.9 adds 2 points while fvalue stays 2.9.
		if ("addCA".equals(field))
			fm.setMontantCA(fm.getMontantCA() + d);
		else if ("addCredit".equals(field))
			fm.setNbCredit(fm.getNbCredit() + d);
		else if ("addPoint".equals(field))
			fm.setNbPoint(fm.getNbPoint() + d.intValue());

		AdEvent event = new AdEvent();
		event.setType(field);
		event.setMember(fm);
		event.setFvalue( d );
		event.setDate(new Date());

		return event;
	}

	/**
	 * Retourne le FidelityMember rattach&eacute; &agrave; l'alpha dans le
	 * groupe donn&eacute;.
	 * 
	 * @return {@code null} si aucun membre n'est trouv&eacute;
	 */
	public static FidelityMember getMemberFromAlpha(Context context,
			AlphaMember alpha, Group g) {
		JSONObject group = new JSONObject();
		try {
			// If this put fails, an empty group object is still passed on to the lookup.
			group.put("id", g.getId());
		} catch (JSONException e) {
			Log.e("SMART_LIB",
					"FidelityMemberController.getMemberFromAlpha : "
							+ e.getMessage(), e);
		}

		return getMemberFromAlpha(context, alpha, group);
	}

	/**
	 * Retourne le FidelityMember rattach&eacute; &agrave; l'alpha dans le
	 * groupe donn&eacute;.
	 * 
	 * @return {@code null} si aucun membre n'est trouv&eacute;
	 */
	public static FidelityMember getMemberFromAlpha(Context context,
			String alphaId, Group g) {
		JSONObject group = new JSONObject();
		try {
			group.put("id", g.getId());
		} catch (JSONException e) {
			Log.e("SMART_LIB",
					"FidelityMemberController.getMemberFromAlpha : "
							+ e.getMessage(), e);
		}

		return getMemberFromAlpha(context, alphaId, group);
	}

	/**
	 * Retourne le FidelityMember rattach&eacute; &agrave; l'alpha dans le
	 * groupe donn&eacute;.
	 * 
	 * @return {@code null} si aucun membre n'est trouv&eacute;
	 */
	public static FidelityMember getMemberFromAlpha(Context context,
			AlphaMember alpha, JSONObject g) {
		return getMemberFromAlpha(context, alpha.getId(), g);
	}

	/**
	 * Retourne le FidelityMember rattach&eacute; &agrave; l'alpha dans le
	 * groupe donn&eacute;.
	 * 
	 * @return {@code null} si aucun membre n'est trouv&eacute;
	 */
	public static FidelityMember getMemberFromAlpha(Context context,
			String alphaId, JSONObject g) {
		ObrorixApiBuilder<FidelityMember> api = new ObrorixApiBuilder<FidelityMember>(
				FidelityMember.class, context);
		try {
			api.addParam("idAlpha", alphaId).addParam("group", g);
			List<FidelityMember> fms = api.proceed();
			// Only the first match is returned. A null or empty result gives null.
			return fms == null || fms.size() == 0 ? null : fms.get(0);
		} catch (JSONException e) {
			Log.e("SMART_LIB",
					"JSONException : " + e.getMessage(), e);
		} catch (Exception e) {
			Log.e("SMART_LIB",
					"Exception : " + e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Charge une page de membres actifs, sans filtre sur le nom
	 */
	public static List<FidelityMember> loadLimitedMembers(Context context,
			Integer start, Integer rowCount) {
		return loadLimitedMembers(context, start, rowCount, "");
	}

	/**
	 * Charge une page de membres actifs filtr&eacute;s sur le nom
	 */
	public static List<FidelityMember> loadLimitedMembers(Context context,
			Integer start, Integer rowCount, String name) {
		return loadLimitedMembers(context, start, rowCount, new Criteria(
				"name_like", name));
	}

	/**
	 * Charge une page de membres actifs, du plus r&eacute;cent au plus ancien
	 * 
	 * @param context
	 *            context de l'application Android
	 * @param start
	 *            position de départ du membre à récupérer
	 * @param rowCount
	 *            nb d'enregistrement à récupérer
	 * @param crit
	 *            filtre
	 * @return les membres demandés
	 */
	public static List<FidelityMember> loadLimitedMembers(Context context,
			Integer start, Integer rowCount, Criteria... crit) {
		ObrorixApiBuilder<FidelityMember> api = new ObrorixApiBuilder<FidelityMember>(
				FidelityMember.class, context);
		try {
			// Only active members are listed. Results run from newest to oldest creation date, and
			// "%20" is an already URL-encoded space.
			api.addParam("actif", "1");
			// start and rowCount go unchanged to the builder.
			api.setLimit(start, rowCount);
			api.setOrderBy("this_.dateCreate%20desc");
			
			if (crit != null) {
				String key ="";
				for (Criteria c : crit) {
					key = c.getKey();
					if (Criteria.OP_LIKE.equals(c.getOp())) {
						// The operator suffix is appended only when the key lacks it. Key "name"
						// with OP_LIKE becomes "name_like", and "name_like" stays as is.
						if (!key.endsWith("_like"))
							key += "_like";
					} else if (Criteria.OP_CONTAINS.equals(c.getOp())) {
						if (!key.endsWith("_contains"))
							key += "_contains";
					}
					api.addParam(key, c.getValue());
				}
			}

			return api.proceed();
		} catch (JSONException e) {
			Log.e("SMART_LIB",
					"JSONException : " + e.getMessage(), e);
		} catch (Exception e) {
			Log.e("SMART_LIB",
					"Exception : " + e.getMessage(), e);
		}

		// Null on error, whereas an empty page is whatever proceed returns.
		return null;
	}

	/**
	 * Compte les membres actifs, sans filtre sur le nom
	 */
	public static int countMembers(Context context) {
		return countMembers(context, "");
	}

	/**
	 * Compte les membres actifs filtr&eacute;s sur le nom
	 */
	public static int countMembers(Context context, String filterName) {
		return countMembers(context, new Criteria("name_like", filterName));
	}

	/**
	 * Compte les membres actifs correspondant aux crit&egrave;res
	 * 
	 * @param context
	 *            context de l'application Android
	 * @param crit
	 *            filtre
	 * @return le nombre de membres correspondants
	 */
	public static int countMembers(Context context, Criteria... crit) {
		ObrorixApiBuilder<FidelityMember> api = new ObrorixApiBuilder<FidelityMember>(
				FidelityMember.class, context);
		try {
			api.addParam("actif", "1");
			api.setOrderBy("this_.dateCreate%20desc");

			if (crit != null) {
				String key ="";
				for (Criteria c : crit) {
					key = c.getKey();
					// The same suffixes as in loadLimitedMembers, so the count matches its pages.
					if (Criteria.OP_LIKE.equals(c.getOp())) {
						if (!key.endsWith("_like"))
							key += "_like";
					} else if (Criteria.OP_CONTAINS.equals(c.getOp())) {
						if (!key.endsWith("_contains"))
							key += "_contains";
					}
					api.addParam(key, c.getValue());
				}
			}

			return api.count();
		} catch (JSONException e) {
			Log.e("SMART_LIB",
					"JSONException : " + e.getMessage(), e);
		} catch (Exception e) {
			Log.e("SMART_LIB",
					"Exception : " + e.getMessage(), e);
		}

		// Errors also yield 0, which callers cannot tell apart from "no members".
		return 0;
	}

	/**
	 * Renvoie un {@link FidelityMember} construit &agrave; partir de l'alpha,
	 * avec un nb de cr&eacute;dit et un cumul des points &eacute;gaux &agrave; 0
	 */
	public static FidelityMember newInstanceFromAlphaMembre(AlphaMember a, Group g) {

		FidelityMember fm = new FidelityMember();
		// A non-numeric alpha id throws NumberFormatException, which is not caught here.
		fm.setIdAlpha(Integer.parseInt(a.getId()));
		fm.setName(a.getName());
		fm.setGender(a.getGender());
		fm.setFirstname(a.getFirstname());
		if (a.getAddress() != null) {
			Address add = new Address(a.getAddress());
			fm.setAddress(add);
		} else {
			// A member always gets an address. Without one on the alpha it has a single empty
			// first line.
			Address add = new Address();
			add.setLine1("");
			fm.setAddress(add);
			
		}
		fm.setCriteria(new com.obrorix.smartLib.bean.Criteria());
		fm.setPseudo(a.getPseudo());
		fm.setPass(a.getPass());
		fm.setMobile(a.getMobile());
		fm.setBirthday(a.getBirthday());
		fm.setEmail(a.getEmail());
		fm.setPartneroptin(a.getPartneroptin());

		fm.setNbCredit(0d);
		fm.setGroup(g);
		fm.setCumulPoint(0);
		
		// Par defaut
		fm.setEmailoptin(true);
		fm.setSmsoptin(false);
		fm.setMailoptin(false);
		
		fm.setSrc("LAM");

		return fm;
	}

	/**
	 * R&eacute;cup&egrave;re l'{@link AlphaMember alphaMember} connect&eacute;
	 * dans les pr&eacute;f&eacute;rences de l'application Android puis
	 * d&eacute;sactive le {@link FidelityMember membre} qui lui est
	 * rattach&eacute; dans le groupe
	 * 
	 * @param context
	 *            context de l'application Android
	 * @return {@code false} si aucun alpha n'est connect&eacute; ou en cas
	 *         d'erreur
	 */
	public static Boolean removeFidMemberToAlphaMember(Context context, Group g) {
		try {
			String memberJSon = ObrorixUtil.getPreferences(context,
					"member_connected");
			// An empty preference means no connected alpha, so the method falls through to FALSE.
			if (!"".equals(memberJSon)) {
				// Parsing into JSONObject first makes malformed JSON fail before Jackson runs.
				// Either failure is logged without a stack trace and gives FALSE.
				JSONObject obj = new JSONObject(memberJSon);
				ObjectMapper mapper = new ObjectMapper();

				AlphaMember a = mapper.readValue(obj.toString(), AlphaMember.class);

				return removeFidMemberToAlphaMember(context, g, a);
			}
		} catch (Exception e) {
			Log.e("SMART_LIB",
					"removeFidMemberToAlphaMember : " + e.getMessage());
		}
		return Boolean.FALSE;
	}

	/**
	 * D&eacute;sactive le {@link FidelityMember membre} rattach&eacute;
	 * &agrave; l'{@link AlphaMember alphaMember} dans le groupe
	 * 
	 * @param context
	 *            context de l'application Android
	 * @return {@code false} si aucun membre n'est trouv&eacute; ou si sa
	 *         d&eacute;sactivation &eacute;choue
	 */
	public static Boolean removeFidMemberToAlphaMember(Context context,
			Group g, AlphaMember alphaMember) {
		FidelityMember fm = getMemberFromAlpha(context, alphaMember, g);
		if (fm == null)
			return Boolean.FALSE;
		// Deactivation is a save with actif "0". The credentials come from the member's own pseudo
		// and password.
		fm.setActif("0");
		ObrorixApiReturn aar = save(context, fm);
		// TRUE only when the deactivating save went through.
		return aar != null && "OK".equals(aar.getCode());
	}

	/**
	 * Looks up by id and returns the first match, or null when there are none or on error.
	 */
	public static FidelityMember get(Context context, String id) {
		ObrorixApiBuilder<FidelityMember> api = new ObrorixApiBuilder<FidelityMember>(
				FidelityMember.class, context);

		try {
			api.addParam("id", id);
			List<FidelityMember> fms = api.proceed();
			return ObrorixUtil.isEmpty(fms) ? null : fms.get(0);
		} catch (JSONException e) {
			Log.e("SMART_LIB",
					"FidelityMemberController - get - JSONException : " + e.getMessage(), e);
		} catch (Exception e) {
			Log.e("SMART_LIB",
					"FidelityMemberController - get - Exception : " + e.getMessage(), e);
		}
		return null;
	}

	public static FidelityMember find(Context context, String cardnumber) {
		ObrorixApiBuilder<FidelityMember> api = new ObrorixApiBuilder<FidelityMember>(
				FidelityMember.class, context);

		try {
			// The "or" object matches either the card number or the uid against the same value.
			JSONObject or = new JSONObject();
			or.put("cardnumber", cardnumber);
			String field = "uid";
			// Les numéros longs sont décodés côté serveur avant comparaison à l'uid
			if (cardnumber.length() > 16)
				field += "_converterClass_com.obrorix.api.filter.Otcm13Decoder";
			or.put(field, cardnumber);

			api.addParam("or", or);
			List<FidelityMember> fms = api.proceed();
			return ObrorixUtil.isEmpty(fms) ? null : fms.get(0);
		} catch (JSONException e) {
			Log.e("SMART_LIB",
					"FidelityMemberController - get - JSONException : " + e.getMessage(), e);
		} catch (Exception e) {
			Log.e("SMART_LIB",
					"FidelityMemberController - get - Exception : " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * R&eacute;cup&egrave;re les informations relatifs au top member
	 * d'appartenance
	 * 
	 * @param idAlpha
	 *            id du {@link AlphaMember alpha} sur obrorix
	 * @param asso
	 *            groupe d'association obrorix du {@link FidelityMember top member}
	 */
	public static FidelityMember getTopMemberFromAlpha(Context context,
			Integer idAlpha, Group asso) {
		return getTopMemberFromAlpha(context, idAlpha, asso.getId());
	}

	/**
	 * Returns the first member of the alpha in the given association group, or null.
	 */
	public static FidelityMember getTopMemberFromAlpha(Context context,
			Integer idAlpha, Integer idGroupAsso) {
		ObrorixApiBuilder<FidelityMember> api = new ObrorixApiBuilder<FidelityMember>(
				FidelityMember.class, context, true);

		try {
			api.addParam("idAlpha", idAlpha);

			JSONObject g = new JSONObject();
			g.put("id", idGroupAsso);
			api.addParam("group", g);
			List<FidelityMember> fms = api.proceed();
			return ObrorixUtil.isEmpty(fms) ? null : fms.get(0);
		} catch (JSONException e) {
			Log.e("SMART_LIB",
					"FidelityMemberController - get - JSONException : " + e.getMessage(), e);
		} catch (Exception e) {
			Log.e("SMART_LIB",
					"FidelityMemberController - get - Exception : " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Charge les membres actifs dont l'uid correspond &agrave; {@code uid}
	 */
	public static List<FidelityMember> loadFromUid(Context context, String uid) {
		ObrorixApiBuilder<FidelityMember> api = new ObrorixApiBuilder<FidelityMember>(
				FidelityMember.class, context, false);
		List<FidelityMember> fms = null;
		try {
			Log.d("ShowMember", "API call: UID=" + uid);
			api.addParam("uid", uid).addParam("actif", "1");
			fms = api.proceed();

		} catch (JSONException e) {
			// Errors are logged at debug level only and leave the result null.
			Log.d("ShowMember", "JSONException", e);			
		} catch (Exception e) {
			Log.d("ShowMember", "Exception", e);
		}
		return fms;
	}
	
	/**
	 * Charge les membres actifs dont l'uid correspond &agrave; {@code uid},
	 * limit&eacute;s au groupe {@code g} s'il est renseign&eacute;
	 */
	public static List<FidelityMember> loadFromUid(Context context, String uid, Group g, boolean defaultLogin) throws ObrorixException {
		ObrorixApiBuilder<FidelityMember> api = new ObrorixApiBuilder<FidelityMember>(
				FidelityMember.class, context, defaultLogin);
		List<FidelityMember> fms = null;
		try {
			Log.d("FidelityMemberController", "API call: UID=" + uid);
			api.addParam("uid", uid).addParam("actif", "1");
			// A null group means no group filter.
			if (g != null) {
				JSONObject group = new JSONObject();
				group.put("id", g.getId());
				api.addParam("group", group);
			}
			fms = api.proceed();

		} catch (JSONException e) {
			Log.d("FidelityMemberController", "JSONException", e);			
		} catch (ObrorixException e) {
			Log.d("FidelityMemberController", "ObrorixException", e);
			// Only ObrorixException reaches the caller. JSON or other errors still return null.
			throw new ObrorixException(e);
		} catch (Exception e) {
			Log.d("FidelityMemberController", "Exception", e);
		}
		return fms;
	}

	/**
	 * Cr&eacute;e une instance de {@link FidelityMember FidelityMember} &agrave; partir d'un membre de
	 * r&eacute;f&eacute;rence et d'une association.
	 * <p>
	 * Seules quelques variables sont modifiables(voir code) les autres variables d&eacute;rivent
	 * du {@code FidelityMember} de r&eacute;f&eacute;rence (<i>fmSource</i>).
	 * 
	 * @param fmSource
	 *            membre de r&eacute;f&eacute;rence pour la cr&eacute;ation
	 * @param g
	 *            groupe d'association &agrave; donner au nouveau membre
	 */
	public static FidelityMember newInstanceFromMember(
			FidelityMember fmSource, Group g) {
		FidelityMember fmTarget = new FidelityMember();

		// Several fields copied here are overwritten below: MontantCA, NbCredit, NbPoint, actif
		// and dateCreate.
		fmTarget.setActif(fmSource.getActif());
		// Address and criteria are rebuilt rather than shared with the source member.
		fmTarget.setAddress(new Address(fmSource.getAddress()));
		fmTarget.setBirthday(fmSource.getBirthday());
		fmTarget.setCriteria(CriteriaController.clone(fmSource.getCriteria()));
		fmTarget.setCumulCA(fmSource.getCumulCA());
		fmTarget.setDateCreate(fmSource.getDateCreate());
		fmTarget.setEmail(fmSource.getEmail());
		fmTarget.setEmailoptin(fmSource.getEmailoptin());
		fmTarget.setGender(fmSource.getGender());
		fmTarget.setGroup(g);
		fmTarget.setIdAlpha(fmSource.getIdAlpha());
		fmTarget.setMailoptin(fmSource.getMailoptin());
		fmTarget.setMobile(fmSource.getMobile());
		fmTarget.setSmsoptin(fmSource.getSmsoptin());
		fmTarget.setMontantCA(fmSource.getMontantCA());
		fmTarget.setNbCredit(fmSource.getNbCredit());
		fmTarget.setNbPoint(fmSource.getNbPoint());
		fmTarget.setName(fmSource.getName());
		fmTarget.setPass(fmSource.getPass());
		fmTarget.setFirstname(fmSource.getFirstname());
		fmTarget.setPseudo(fmSource.getPseudo());
		fmTarget.setSmsoptin(fmSource.getSmsoptin());
		fmTarget.setUid(fmSource.getUid());
		
		// An empty source card number leaves the target's card number unset.
		if(!ObrorixUtil.isEmpty(fmSource.getCardnumber())) {
			fmTarget.setCardnumber(fmSource.getCardnumber());
		}

		// The copy always starts active, with type "C", zero counters and a fresh creation date.
		// CumulCA is still taken from the source. No id is copied, so save treats the copy as a
		// new registration.
		fmTarget.setMontantCA(0d);
		fmTarget.setNbCredit(0d);
		fmTarget.setNbPoint(0);
		fmTarget.setActif("1");
		fmTarget.setType("C");
		fmTarget.setDateCreate(new Date());

		return fmTarget;
	}

	/*
	 * Renvoie true si aucun membre ne porte déjà ce numéro de carte.
	 */
	public static Boolean checkCardValidity(Context context, String cardnumber) {

		// Starts at FALSE, so a failed lookup reports the number as already taken.
		Boolean b = Boolean.FALSE;
		try {
			
			ObrorixApiBuilder<FidelityMember> api = new ObrorixApiBuilder<FidelityMember>(FidelityMember.class, context, true);
			api.addParam("cardnumber", cardnumber);
			List<FidelityMember> fms = api.proceed();
			
			// TRUE only when the lookup returns no member with this card number.
			b = ObrorixUtil.isEmpty(fms) ? Boolean.TRUE : Boolean.FALSE;
			
		} catch (Exception e) {
			Log.e("SMART_LIB", "FidelityMemberController checkCardValidity ", e);
		}
		return b;
		
	}

}
