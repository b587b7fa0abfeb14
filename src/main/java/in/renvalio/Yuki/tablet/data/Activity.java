/*
 * A feed entry with an id, a post time, a numeric type and two payloads kept untyped as received.
 * The two payload getters switch on type: for TYPE_USER_EP_COMMENT they convert the owner to User
 * and the related object to EpComment through the shared object mapper. For any other type they
 * return the stored object unchanged.
 */
package in.renvalio.Yuki.tablet.data;

import in.renvalio.Yuki.tablet.data.deserializer.DeserializerUtils;

import java.io.Serializable;

public class Activity implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public static final int TYPE_USER_EP_COMMENT = 10001;
	
    private String _id;
    private long postedTime;
    /**
     * Conversion happens on each get call and depends on the type at that moment; the stored
     * payload itself is never replaced.
     */
    private Object ownerObject;
    private int type;

    private Object relatedObject;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public long getPostedTime() {
        return postedTime;
    }

    public void setPostedTime(long postedTime) {
        this.postedTime = postedTime;
    }

    public Object getOwnerObject() {
        switch (type) {
        case TYPE_USER_EP_COMMENT:
            return DeserializerUtils.DEFAULT_OBJECT_MAPPER.convertValue(ownerObject, User.class);
        }
        return ownerObject;
    }

    public void setOwnerObject(Object ownerObject) {
        this.ownerObject = ownerObject;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getRelatedObject() {
        switch (type) {
        case TYPE_USER_EP_COMMENT:
            return DeserializerUtils.DEFAULT_OBJECT_MAPPER.convertValue(relatedObject, EpComment.class);
        }
        return relatedObject;
    }

    public void setRelatedObject(Object relatedObject) {
        this.relatedObject = relatedObject;
    }
}
