/*
 * Gives fixed spacing, header and footer sizes, maps some image ids to resource paths and frame
 * counts, and leaves every other id to BaseTheme.
 */
package unnamed;

/**
 *
 *  \brief Theme using the Yahoo images
 *
 */
public final class YahooTheme extends BaseTheme {

    public final int getSpacing(){
        return 30;
    }

    public final int getHeaderHeight(){
        return 104;
    }

    public final int getFooterHeight(){
        return 134;
    }

    /**
     * Known ids map to resources at the jar root; any other id falls through to the base theme.
     */
    public final String getImagePath(int imageId){
        String path = null;
        switch( imageId){
            // Id 57 is mapped to null here on purpose, so the base theme's path for it is never
            // used.
            case 57:
                path = null;
                break;
            case 58:
                path = "/yahoo_contact_default.png";
                break;
            case 59:
                path = "/yahoo_contact_sm_default.png";
                break;
            case 63:
                path = "/yahoo.png";
                break;
            case 64:
                path = "/yahoo_emoticons.png";
                break;

            case 66:
                path = "/yahoo_title_bg.png";
                break;

            case 61:
                path = "/yahoo_signin_animation.png";
                break;
            case 62:
                path = "/yahoo_chooser_emoticons.png";
                break;
            case 56:
                path = "/yahoo_title.png";
                break;
            case 68:
                path = "/yahoo_contact_group.png";
                break;
            case 69:
                path = "/yahoo_contact_group_closed.png";
                break;
            default:
                path = super.getImagePath(imageId);
                break;
        }

        return path;
    }

    /**
     * The starting value of 1 is replaced in every branch, either by a fixed count or by the base
     * theme's count. Ids 68 and 69 get both a path and a frame count here (4 and 5), while ids 70
     * to 75 get only their frame count here and take their path from the base theme.
     */
    public final int getImageFrames(int id){
        int fc = 1;
        switch( id){
            case 68:
                fc = 4;
                break;
            case 69:
                fc = 5;
                break;
            case 70:
                fc = 8;
                break;
            case 71:
                fc = 9;
                break;
            case 72:
                fc = 11;
                break;
            case 73:
                fc = 10;
                break;
            case 74:
                fc = 12;
                break;
            case 75:
                fc = 20;
                break;
            default:
                fc = super.getImageFrames(id);
                break;
        }
        return fc;
    }
}
