/*
 * Holds the shared state of the annotation and signing UI in one eagerly created instance reached
 * through getInstance. Drawing settings (tool, stroke, color, highlight and font) are restored to
 * defaults by reset, which the private constructor also runs. Signing state (sign stage, assignee,
 * current signee, and per-shape sign statuses and signees) is kept alongside the drawing settings.
 * The two per-shape maps exist only after resetSignStatus has run, and both are keyed by shape id.
 */
package com.belrazo.binder.ui.annotation.model;

import android.content.res.Resources;
import android.graphics.RectF;

import com.am.svg.SvgElement;
import com.belrazo.binder.model.entity.UserObject;

import java.util.HashMap;
import java.util.Map;

public class AnnotationDataMgr {

    /**
     * Default stroke width, applied by reset through setStrokeWidth.
     */
    public static final int DEFAULTANNOTATION_POINTSSIZE = 4;
    /**
     * Default highlight weight; reset applies it after setStrokeWidth, which would otherwise leave
     * the highlight weight equal to the stroke width.
     */
    public static final int DEFAULTANNOTATION_HIGHLIGHTSIZE = 9;
    public static final String DEFAULTANNOTATION_TEXTFONTNAME = "SANS_SERIF";
    public static final int DEFAULTANNOTATION_TEXTFONTSIZE = 19;
    // Default colors to offer as annotation brush colors
    public static final int COLORS[] = new int[]{
            0xFF202020, // black
            0xFF333366, // dkgrey
            0xFFFF0000, // red
            0xFF0066DE, // blue
            0xFFFF9900, // orange
            0xFF00CC00, // green
            -256
    };

    public static final int DEFAULT_DS_ANNOTATION_ARROW_SIZE = 1;
    /**
     * Same value as the last entry of COLORS, which reset uses as the default font color.
     */
    public static final int DEFAULT_DS_ANNOTATION_COLOR = -256;

    /**
     * Integer values held in signStage; signStage starts at NONE and reset does not change it.
     */
    public interface SignStage {
        public static final int NONE = 0;
        public static final int ASSIGN_FIELD = 1;//contact person to sign
        public static final int SIGN = 2;
        public static final int PREVIEW_SIGN = 3;
        public static final int SIGN_NOW = 4;
    }

    /**
     * Created when the class loads, so the constructor's reset has already run before any
     * getInstance call returns.
     */
    private static AnnotationDataMgr instance = new AnnotationDataMgr();

    private int signStage = SignStage.NONE;

    private ShapeDrawStyle currentlySelectedTool = ShapeDrawStyle.None;
    private int currentlySelectedColor;
    private int strokeWidth;
    private int highlightColor;
    private int highlightWeight;
    private String fontFamily;
    private int fontColor;
    private int fontSize;
    private UserObject assignee;//assign user
    private String assigneeEmail;
    private String labelSignature;
    private String labelInitials;
    private String labelDate;
    private String labelText;
    private String labelCheckbox;
    private float labelFontSize;
    private String checkEmptyPath;
    private String checkCheckedPath;
    private String resizeHandlerPath;
    private String mySignaturePath;
    private String myInitialPath;
    private float density;
    /**
     * Starts at 1.0; like density, drawableRectF and resources, reset does not touch it.
     */
    private float scale = 1.0f;
    private RectF drawableRectF;
    private UserObject currentSignee;
    private boolean editing = false;
    /**
     * Both maps stay null until resetSignStatus creates them; after that they are cleared in place
     * rather than replaced.
     */
    private Map<String, Boolean> localSignStatuses;
    private Map<String, UserObject> signees;
    private SvgElement currentElement;
    private String anonymousTmpSvgPath;
    private boolean anonymousSign;
    private int fieldColor;
    private int fieldHandlerColor;
    private Resources resources;
    private String initialsText;
    private boolean declined;

    private AnnotationDataMgr() {
        reset();
    }

    public static AnnotationDataMgr getInstance() {
        return instance;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public int getHighlightWeight() {
        return highlightWeight;
    }

    public void setHighlightWeight(int highlightWeight) {
        this.highlightWeight = highlightWeight;
    }

    public void setFontFamily(String family) {
        fontFamily = family;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int color) {
        fontColor = color;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int value) {
        fontSize = value;
    }

    public UserObject getCurrentSignee() {
        return currentSignee;
    }

    public void setCurrentSignee(UserObject signee) {
        currentSignee = signee;
    }

    public ShapeDrawStyle getCurrentlySelectedTool() {
        return currentlySelectedTool;
    }

    /**
     * True for the four shape tools ArrowLine, Line, Rect and Ellipse, and false for None or any
     * other tool.
     */
    public boolean isArrowGroupSelected() {
        return currentlySelectedTool == ShapeDrawStyle.ArrowLine || currentlySelectedTool == ShapeDrawStyle.Line ||
                currentlySelectedTool == ShapeDrawStyle.Rect || currentlySelectedTool == ShapeDrawStyle.Ellipse;
    }

    public void setCurrentlySelectedTool(ShapeDrawStyle currentlySelectedTool) {
        this.currentlySelectedTool = currentlySelectedTool;
    }

    /**
     * Any selected tool counts as active, whether or not it is one of the shape tools.
     */
    public boolean isActive() {
        return currentlySelectedTool != ShapeDrawStyle.None;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Stroke width and highlight weight move together: setting a stroke of 6 also makes
     * getHighlightWeight return 6 until setHighlightWeight is called.
     */
    public void setStrokeWidth(int width) {
        setHighlightWeight(width);
        strokeWidth = width;
    }

    public void setStrokeWidth(int width, boolean fixDrawer) {
        setHighlightWeight(width);
        strokeWidth = width;

    }

    public int getCurrentlySelectedColor() {
        return currentlySelectedColor;
    }

    /**
     * Like setStrokeWidth, this also overwrites the highlight color with the same value.
     */
    public void setCurrentlySelectedColor(int color) {
        setHighlightColor(color);
        currentlySelectedColor = color;
    }

    public void setCurrentlySelectedColor(int color, boolean fixDrawer) {
        setHighlightColor(color);
        currentlySelectedColor = color;

    }

    /**
     * Order matters because the stroke and color setters also write the highlight fields, so the
     * highlight defaults must come after them. For example, setCurrentlySelectedColor(COLORS[3])
     * first sets the highlight color to COLORS[3], and setHighlightColor(COLORS[2]) then replaces
     * it. Sign stage, signee data and the stored paths and labels are left as they are.
     */
    public void reset() {
        setStrokeWidth(DEFAULTANNOTATION_POINTSSIZE);
        setCurrentlySelectedTool(ShapeDrawStyle.None);
        setCurrentlySelectedColor(COLORS[3]);

        setHighlightColor(COLORS[2]);
        setHighlightWeight(DEFAULTANNOTATION_HIGHLIGHTSIZE);

        setFontFamily(DEFAULTANNOTATION_TEXTFONTNAME);
        setFontSize(DEFAULTANNOTATION_TEXTFONTSIZE);
        setFontColor(COLORS[6]);
        editing = false;
    }

    public void setEditing(boolean b) {
        editing = b;
    }

    /**
     * whether is in field editing status
     */
    public boolean isEditing() {
        return editing;
    }

    public int getSignStage() {
        return signStage;
    }

    public void setSignStage(int signStage) {
        this.signStage = signStage;
    }

    public UserObject getAssignee() {
        return assignee;
    }

    public void setAssignee(UserObject assignee) {
        this.assignee = assignee;
    }

    public String getLabelSignature() {
        return labelSignature;
    }

    public void setLabelSignature(String labelSignature) {
        this.labelSignature = labelSignature;
    }

    public String getLabelInitials() {
        return labelInitials;
    }

    public void setLabelInitials(String labelInitials) {
        this.labelInitials = labelInitials;
    }

    public String getLabelDate() {
        return labelDate;
    }

    public void setLabelDate(String labelDate) {
        this.labelDate = labelDate;
    }

    public String getLabelText() {
        return labelText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    public float getLabelFontSize() {
        return labelFontSize;
    }

    public void setLabelFontSize(float labelFontSize) {
        this.labelFontSize = labelFontSize;
    }

    public String getCheckEmptyPath() {
        return checkEmptyPath;
    }

    public void setCheckEmptyPath(String checkEmptyPath) {
        this.checkEmptyPath = checkEmptyPath;
    }

    public String getCheckCheckedPath() {
        return checkCheckedPath;
    }

    public String getAssigneeEmail() {
        return assigneeEmail;
    }

    public void setAssigneeEnail(String assigneeEmail) {
        this.assigneeEmail = assigneeEmail;
    }

    public void setCheckCheckedPath(String checkCheckedPath) {
        this.checkCheckedPath = checkCheckedPath;
    }

    public String getMySignaturePath() {
        return mySignaturePath;
    }

    public void setMySignaturePath(String mySignaturePath) {
        this.mySignaturePath = mySignaturePath;
    }

    public String getMyInitialPath() {
        return myInitialPath;
    }

    public void setMyInitialPath(String myInitialsPath) {
        this.myInitialPath = myInitialsPath;
    }

    public String getAnonymousTmpSvgPath() {
        return anonymousTmpSvgPath;
    }

    public void setAnonymousTmpSvgPath(String anonymousTmpSvgPath) {
        this.anonymousTmpSvgPath = anonymousTmpSvgPath;
    }

    public boolean isAnonymousSign() {
        return anonymousSign;
    }

    public void setAnonymousSign(boolean anonymousSign) {
        this.anonymousSign = anonymousSign;
    }

    /**
     * Creates the two per-shape maps on the first call and empties them on later calls.
     */
    public void resetSignStatus() {
        if (localSignStatuses == null) {
            localSignStatuses = new HashMap<String, Boolean>();
        } else {
            localSignStatuses.clear();
        }
        if (signees == null) {
            signees = new HashMap<String, UserObject>();
        } else {
            signees.clear();
        }
    }

    /**
     * Ignored when resetSignStatus has not yet created the map.
     */
    public void setLocalSignStatus(String shape_id, boolean signed) {
        if (localSignStatuses != null) {
            localSignStatuses.put(shape_id, signed);
        }
    }

    /**
     * An unknown shape id and a missing map both read as not signed; unboxing the stored value is
     * fine because setLocalSignStatus only ever stores autoboxed, non-null booleans.
     */
    public boolean isLocalSignStatus(String shape_id) {
        if (localSignStatuses != null && localSignStatuses.containsKey(shape_id)) {
            return localSignStatuses.get(shape_id);
        }

        return false;
    }

    /**
     * Requires resetSignStatus to have run, because signees is used directly; a repeated shape id
     * replaces the earlier signee.
     */
    public void setSignee(String shape_id, UserObject signee) {
        signees.put(shape_id, signee);
    }

    /**
     * Returns null both for an unknown shape id and before resetSignStatus has run.
     */
    public UserObject getSignee(String shape_id) {
        if (signees != null && signees.containsKey(shape_id)) {
            return signees.get(shape_id);
        }
        return null;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public float getDensity() {
        return density;
    }

    public void setCurrentElement(SvgElement currentElement) {
        this.currentElement = currentElement;
    }

    public SvgElement getCurrentElement() {
        return currentElement;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setDrawableRectF(RectF r) {
        drawableRectF = r;
    }

    public RectF getDrawableRectF() {
        return drawableRectF;
    }

    public int getFieldColor() {
        return fieldColor;
    }

    public void setFieldColor(int fieldColor) {
        this.fieldColor = fieldColor;
    }

    public int getFieldHandlerColor() {
        return fieldHandlerColor;
    }

    public void setFieldHandlerColor(int fieldHandlerColor) {
        this.fieldHandlerColor = fieldHandlerColor;
    }

    public String getLabelCheckbox() {
        return labelCheckbox;
    }

    public void setLabelCheckbox(String labelCheckbox) {
        this.labelCheckbox = labelCheckbox;
    }

    public String getResizeHandlerPath() {
        return resizeHandlerPath;
    }

    public void setResizeHandlerPath(String resizeHandlerPath) {
        this.resizeHandlerPath = resizeHandlerPath;
    }

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public String getInitialsText() {
        return initialsText;
    }

    public void setInitialsText(String initialsText) {
        this.initialsText = initialsText;
    }

    public boolean isDeclined() {
        return declined;
    }

    public void setDeclined(boolean declined) {
        this.declined = declined;
    }
}
