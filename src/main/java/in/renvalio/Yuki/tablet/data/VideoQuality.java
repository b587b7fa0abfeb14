/*
 * Names one playback quality level with a numeric type and a description text, and compares by
 * value, so two instances built from separate data can be equal.
 */
package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

public class VideoQuality implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * The type values rise from 1 to 4 in the order the constants are listed.
     */
    public static final int TYPE_FLUENT = 1;

    public static final int TYPE_STANDARD = 2;

    public static final int TYPE_HD = 3;

    public static final int TYPE_UHD = 4;
    
    private int type;
    
    private String description;

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }
    
    /**
     * True only when the argument is of exactly the same class and has an equal type and an equal
     * description; a subclass instance never equals a VideoQuality. The argument's description
     * must be non-null, because equals is called on it.
     */
    @Override
    public boolean equals(Object o){
        if(o.getClass() != this.getClass())
            return false;
        else{
            return ((VideoQuality)o).getType() == this.getType()
                    && ((VideoQuality)o).getDescription().equals(this.getDescription());
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(int type) {
        this.type = type;
    }

}
