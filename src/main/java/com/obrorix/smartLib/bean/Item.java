/*
 * Jackson bean for a catalogue entry: identifiers, texts, image references, validity dates, a
 * nested Group, a point cost and four Double amounts. Dates are written as "yyyy-MM-dd HH:mm:ss"
 * through JsonDateTimeSerializer and read through JsonDateDeserializer, which also accepts a plain
 * date. Unknown properties are ignored, and uid and idGroup are excluded both ways.
 */
package com.obrorix.smartLib.bean;

import com.obrorix.smartLib.util.JsonDateDeserializer;
import com.obrorix.smartLib.util.JsonDateTimeSerializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

/**
 * Catalog item (com.obrorix.cat.Item), cached in the local "item" table. uid and idGroup are
 * local only and never appear in JSON; the group travels as a nested object.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = { "uid", "idGroup" })
@JsonSubTypes({ @JsonSubTypes.Type(name = "group", value = Group.class) })
public class Item extends ObrorixJson {

	private static final long serialVersionUID = -5409880838758824314L;

	// uid is the local key and id the one sent in JSON; both are separate, boxed and null until
	// set, like the other Integer fields.
	private Integer uid, id, idGroup, category, idCatalog, criteria;

	private String idExternal, descr, detail, image, image2;

	// java.util.Date is mutable and the getters return the stored instance, so a caller that
	// changes a returned date changes the item.
	private Date startDate, endDate;

	private Group group;

	// The point cost is a whole number, 0 until it is set.
	private int point;

	private Double stock, price, discountedPrice, discount;

	public Integer getUid() {
		return uid;
	}
	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}

	public String getIdExternal() {
		return idExternal;
	}
	public void setIdExternal(String idExternal) {
		this.idExternal = idExternal;
	}

	public String getDescr() {
		return descr;
	}
	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}

	public String getImage2() {
		return image2;
	}
	public void setImage2(String image2) {
		this.image2 = image2;
	}

	// The serializer sits on the getter for writing and the deserializer on the setter for
	// reading. A date written by this bean therefore keeps its time of day on a round trip, while
	// a plain "yyyy-MM-dd" input reads as local midnight.
	@JsonSerialize(using = JsonDateTimeSerializer.class)
	public Date getStartDate() {
		return startDate;
	}
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	@JsonSerialize(using = JsonDateTimeSerializer.class)
	public Date getEndDate() {
		return endDate;
	}
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	// A local link to the group row, never read from JSON. Jackson leaves it null for an item
	// parsed from JSON, so the group is then known only through the nested object.
	public Integer getIdGroup() {
		return idGroup;
	}
	public void setIdGroup(Integer idGroup) {
		this.idGroup = idGroup;
	}

	public Group getGroup() {
		return group;
	}
	public void setGroup(Group group) {
		this.group = group;
	}

	public Integer getCategory() {
		return category;
	}
	public void setCategory(Integer category) {
		this.category = category;
	}

	public Integer getIdCatalog() {
		return idCatalog;
	}
	public void setIdCatalog(Integer idCatalog) {
		this.idCatalog = idCatalog;
	}

	public Integer getCriteria() {
		return criteria;
	}
	public void setCriteria(Integer criteria) {
		this.criteria = criteria;
	}

	public int getPoint() {
		return point;
	}
	public void setPoint(int point) {
		this.point = point;
	}

	// stock, price, discountedPrice and discount are independent values; no method here derives
	// one from another, such as discountedPrice from price and discount.
	public Double getStock() {
		return stock;
	}
	public void setStock(Double stock) {
		this.stock = stock;
	}

	public Double getPrice() {
		return price;
	}
	public void setPrice(Double price) {
		this.price = price;
	}

	public Double getDiscountedPrice() {
		return discountedPrice;
	}
	public void setDiscountedPrice(Double discountedPrice) {
		this.discountedPrice = discountedPrice;
	}

	public Double getDiscount() {
		return discount;
	}
	public void setDiscount(Double discount) {
		this.discount = discount;
	}

}
