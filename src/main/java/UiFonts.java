/*
 * Small bold system font shared by every class implementing this interface.
 */
import javax.microedition.lcdui.Font;

public interface UiFonts {

    public static final Font SMALL_BOLD_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

}
