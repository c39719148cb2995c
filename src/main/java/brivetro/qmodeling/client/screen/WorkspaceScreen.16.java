package brivetro.qmodeling.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.client.WorkspaceClientSelection;
import brivetro.qmodeling.client.widget.SteppedSlider;
import brivetro.qmodeling.client.widget.StyledButton;
import brivetro.qmodeling.menu.WorkspaceMenu;
import brivetro.qmodeling.network.WorkspaceActionPacket;
import brivetro.qmodeling.network.WorkspaceNetwork;

// Helpers for projection, vector math, packet sending, theme and text JSON handling, and folder colors.
public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {
	/**
	 * serializeNulls makes null fields written by a mutator appear as null instead of being
	 * dropped.
	 */
	private static final Gson GSON = new GsonBuilder().serializeNulls().create();

	/**
	 * Insertion order is kept so idsToTag sends the selection in the order it was made.
	 */
	private final Set<UUID> selectedIds = new LinkedHashSet<>();
	private UUID primarySelectedId = null;
	private WorkspaceClientSelection.GizmoTool gizmoTool = WorkspaceClientSelection.GizmoTool.MOVE;
	private WorkspaceClientSelection.TransformSpace transformSpace = WorkspaceClientSelection.TransformSpace.GLOBAL;
	private boolean pivotEditMode = false;
	private boolean sentFinishPacket = false;
	private UUID copyFocusedId = null;

	private WorkspaceClientSelection.GizmoAxis activeGizmoAxis = null;
	private WorkspaceClientSelection.GizmoAxis hoverGizmoAxis = null;

	private EditBox themeHexInput;

	private final Set<String> collapsedFolders = new HashSet<>();
	private final Map<String, Integer> folderAccentColors = new LinkedHashMap<>();

	private boolean snakeGameOpen;

	/**
	 * Stored as six uppercase hex digits without '#'.
	 */
	private String themeHex = "2B2B2B";

	private int panelShadowColor = 0x60000000;
	private int panelColor = 0xC9050505;
	private int panelBorderColor = withAlpha(0xFFFFFF, 0x59);
	private int panelHeaderColor = withAlpha(0x111315, 0xD8);
	private int textColor = 0xFFE5E5E5;
	private int headerTextColor = 0xFFE5E5E5;
	private int listSelectedBgColor = 0xB8161E1E;
	private int listNormalBgColor = 0x55202020;
	private int listHoverBgColor = 0x66303030;
	private int listOffBgColor = 0x4430363D;
	private int selectionOutlineColor = 0xA8FFFFFF;
	private int copyFocusColor = 0xFFD035FF;
	private int mutedTextColor = 0xFF8A8A8A;
	private int hiddenTextColor = 0xFF9AA3AA;
	private int hiddenMutedTextColor = 0xFF727B82;

	private WorkspaceClientSelection.GizmoTool quickTransformTool = null;

	private WorkspaceClientSelection.GizmoAxis quickTransformAxis = null;

	private record CameraBasis(Vec3 forward, Vec3 right, Vec3 up, double focal) {}

	private record ScreenPoint(double x, double y) {}

	/**
	 * Angles come out in degrees. When cos(ry) is within 1e-6 of zero, x and z rotation cannot be
	 * told apart, so rz is fixed at 0 and the whole remaining turn is put into rx.
	 */
	private static Vec3 matrixToEulerZYX(double[] m) {
		double r02 = m[6];
		double sy = Mth.m_14008_(-r02, -1.0, 1.0);
		double ry = Math.asin(sy);
		double cy = Math.cos(ry);

		double rx;
		double rz;
		if (Math.abs(cy) > 1.0E-6) {
			rx = Math.atan2(m[7], m[8]);
			rz = Math.atan2(m[3], m[0]);
		} else {
			// Gimbal lock fallback.
			if (m[6] < 0.0) {
				rx = Math.atan2(m[1], m[4]);
			} else {
				rx = Math.atan2(-m[1], m[4]);
			}
			rz = 0.0;
		}

		return new Vec3(
				wrapDegrees(Math.toDegrees(rx)),
				wrapDegrees(Math.toDegrees(ry)),
				wrapDegrees(Math.toDegrees(rz))
		);
	}

	private static double wrapDegrees(double degrees) {
		// The float cast keeps only about 7 significant digits of the angle.
		return Mth.m_14177_((float) degrees);
	}

	/**
	 * The three-term sum has the form of Rodrigues' rotation formula. An angle under 1e-6 degrees
	 * or an axis too short to normalize returns the input vector itself.
	 */
	private static Vec3 rotateAroundAxis(Vec3 vector, Vec3 axisNormal, double degrees) {
		if (Math.abs(degrees) < 1.0E-6 || axisNormal.m_82556_() < 1.0E-8) {
			return vector;
		}
		Vec3 axis = axisNormal.m_82541_();
		double radians = Math.toRadians(degrees);
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		return vector.m_82490_(cos)
				.m_82549_(axis.m_82537_(vector).m_82490_(sin))
				.m_82549_(axis.m_82490_(axis.m_82526_(vector) * (1.0 - cos)));
	}

	/**
	 * Any axis other than X or Y, null included, maps to +Z.
	 */
	private static Vec3 unitAxisVector(WorkspaceClientSelection.GizmoAxis axis) {
		if (axis == WorkspaceClientSelection.GizmoAxis.X) {
			return new Vec3(1.0, 0.0, 0.0);
		}
		if (axis == WorkspaceClientSelection.GizmoAxis.Y) {
			return new Vec3(0.0, 1.0, 0.0);
		}
		return new Vec3(0.0, 0.0, 1.0);
	}

	/**
	 * Returns null when there is no player, no camera basis, or the point is not in front of the
	 * camera. Example: with f_96543_ = 800, x = 1, z = 2 and focal = 400, sx = 400 + 0.5 * 400 =
	 * 600.
	 */
	private ScreenPoint projectWorldToScreen(Vec3 worldPos) {
		if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
			return null;
		}

		CameraBasis basis = cameraBasis();
		if (basis == null) {
			return null;
		}

		// Project the camera-relative offset onto the current camera basis.
		Vec3 cameraPos = this.f_96541_.f_91063_.m_109153_().m_90583_();
		Vec3 relative = worldPos.m_82546_(cameraPos);
		double x = relative.m_82526_(basis.right);
		double y = relative.m_82526_(basis.up);
		double z = relative.m_82526_(basis.forward);

		// Points at or behind 0.04 along forward are rejected, because x / z would flip sign or
		// grow without bound there.
		if (z <= 0.04) {
			return null;
		}

		double sx = this.f_96543_ * 0.5 + (x / z) * basis.focal;
		// Subtracted because screen y grows downward while the up axis points upward.
		double sy = this.f_96544_ * 0.5 - (y / z) * basis.focal;
		return new ScreenPoint(sx, sy);
	}

	private static double pointToSegmentDistance(double px, double py, double x1, double y1, double x2, double y2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double lengthSq = dx * dx + dy * dy;
		// A segment shorter than about 3e-5 counts as a single point, so the projection never
		// divides by almost zero.
		if (lengthSq <= 1.0E-9) {
			double sx = px - x1;
			double sy = py - y1;
			return Math.sqrt(sx * sx + sy * sy);
		}
		double t = ((px - x1) * dx + (py - y1) * dy) / lengthSq;
		t = Mth.m_14008_(t, 0.0, 1.0);
		double cx = x1 + t * dx;
		double cy = y1 + t * dy;
		double sx = px - cx;
		double sy = py - cy;
		return Math.sqrt(sx * sx + sy * sy);
	}

	private static double pointDistance(double x1, double y1, double x2, double y2) {
		double dx = x1 - x2;
		double dy = y1 - y2;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Returns t such that origin + t * direction is the point on the line closest to point. A
	 * zero-length direction yields -1, which looks the same as a point behind origin.
	 */
	private static double rayParameterToPoint(Vec3 origin, Vec3 direction, Vec3 point) {
		double dirLenSq = direction.m_82556_();
		if (dirLenSq < 1.0E-9) {
			return -1.0;
		}
		return point.m_82546_(origin).m_82526_(direction) / dirLenSq;
	}

	private void sendSimpleAction(String action) {
		sendPayload(basePayload(action));
	}

	/**
	 * Finish is sent at most once per screen instance, because the flag is never cleared.
	 */
	private void sendFinishAction() {
		if (sentFinishPacket) {
			return;
		}
		sentFinishPacket = true;
		sendPayload(basePayload("finish"));
	}

	private void sendPayload(CompoundTag payload) {
		WorkspaceNetwork.CHANNEL.sendToServer(new WorkspaceActionPacket(this.f_97732_.getWorkspacePos(), payload));
	}

	/**
	 * Parts go out in order in batches of at most 64 parts or about 48000 characters of tag text.
	 * A single part above the limit still goes alone, because a batch is only flushed when it is
	 * non-empty. For example, 150 small parts are sent as 64, 64 and 22. An empty list sends
	 * nothing.
	 */
	private void sendPartsAsPastePackets(List<WorkspacePartData> parts) {
		if (parts.isEmpty()) {
			return;
		}
		ListTag chunk = new ListTag();
		int chunkChars = 0;
		for (WorkspacePartData part : parts) {
			CompoundTag partTag = part.toTag();
			int partChars = partTag.toString().length();
			if (!chunk.isEmpty() && (chunk.size() >= 64 || chunkChars + partChars > 48000)) {
				sendPastePartChunk(chunk);
				chunk = new ListTag();
				chunkChars = 0;
			}
			chunk.add(partTag);
			chunkChars += partChars;
		}
		if (!chunk.isEmpty()) {
			sendPastePartChunk(chunk);
		}
	}

	private void sendPastePartChunk(ListTag chunk) {
		CompoundTag payload = basePayload("paste");
		payload.m_128365_("Parts", chunk.m_6426_());
		sendPayload(payload);
	}

	/**
	 * The first packet carries Reset=true and the last carries Final=true, so a model that fits in
	 * one chunk sends both on the same packet. An empty model still sends exactly one packet, with
	 * both flags set and no parts.
	 */
	private void sendSetModelPackets(List<WorkspacePartData> parts, boolean explicitEmpty) {
		if (explicitEmpty || parts.isEmpty()) {
			CompoundTag payload = basePayload("set_model");
			payload.m_128379_("Reset", true);
			payload.m_128379_("Final", true);
			payload.m_128365_("Parts", new ListTag());
			sendPayload(payload);
			return;
		}

		ListTag chunk = new ListTag();
		int chunkChars = 0;
		boolean firstChunk = true;

		for (WorkspacePartData part : parts) {
			CompoundTag partTag = part.toTag();
			int partChars = partTag.toString().length();

			if (!chunk.isEmpty() && (chunk.size() >= 64 || chunkChars + partChars > 48000)) {
				sendSetModelChunk(chunk, firstChunk, false);
				firstChunk = false;
				chunk = new ListTag();
				chunkChars = 0;
			}

			chunk.add(partTag);
			chunkChars += partChars;
		}

		// parts is non-empty here, so this last chunk always holds at least one part.
		sendSetModelChunk(chunk, firstChunk, true);
	}

	private void sendSetModelChunk(ListTag chunk, boolean reset, boolean isFinal) {
		CompoundTag payload = basePayload("set_model");
		payload.m_128379_("Reset", reset);
		payload.m_128379_("Final", isFinal);
		payload.m_128365_("Parts", chunk.m_6426_());
		sendPayload(payload);
	}

	private void sendThemeHexToServer(String normalizedHex) {
		CompoundTag payload = basePayload("theme");
		payload.m_128359_("Hex", normalizedHex);
		sendPayload(payload);
	}

	private void sendScaleBehaviorToServer(boolean yuushyaMode) {
		CompoundTag payload = basePayload("scale_behavior");
		payload.m_128379_("YuushyaMode", yuushyaMode);
		sendPayload(payload);
	}

	/**
	 * && binds tighter than ||, so this blocks keys when the snake game is open or when both a
	 * quick tool and an axis are set.
	 */
	private void tickFreecamMovement() {
		// Block movement keys while the snake mini-game owns keyboard, or while a quick transform with an axis lock is active.
		if (snakeGameOpen || quickTransformTool != null && quickTransformAxis != null) {
			setMovementKeys(false);
			return;
		}
		if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
			return;
		}

		// Keys are released while typing, so typed letters do not move the camera.
		boolean typing = isTypingInAnyTextInput();
		if (typing) {
			setMovementKeys(false);
			return;
		}

		// While visible, keep feeding movement keys from physical key state.
		this.f_96541_.f_91066_.f_92085_.m_7249_(isMappingPressed(this.f_96541_.f_91066_.f_92085_));
		this.f_96541_.f_91066_.f_92087_.m_7249_(isMappingPressed(this.f_96541_.f_91066_.f_92087_));
		this.f_96541_.f_91066_.f_92086_.m_7249_(isMappingPressed(this.f_96541_.f_91066_.f_92086_));
		this.f_96541_.f_91066_.f_92088_.m_7249_(isMappingPressed(this.f_96541_.f_91066_.f_92088_));

		this.f_96541_.f_91066_.f_92089_.m_7249_(isMappingPressed(this.f_96541_.f_91066_.f_92089_));
		this.f_96541_.f_91066_.f_92090_.m_7249_(isMappingPressed(this.f_96541_.f_91066_.f_92090_));
		this.f_96541_.f_91066_.f_92091_.m_7249_(isMappingPressed(this.f_96541_.f_91066_.f_92091_));
	}

	private void setMovementKeys(boolean down) {
		if (this.f_96541_ == null) {
			return;
		}
		this.f_96541_.f_91066_.f_92085_.m_7249_(down);
		this.f_96541_.f_91066_.f_92087_.m_7249_(down);
		this.f_96541_.f_91066_.f_92086_.m_7249_(down);
		this.f_96541_.f_91066_.f_92088_.m_7249_(down);

		this.f_96541_.f_91066_.f_92089_.m_7249_(down);
		this.f_96541_.f_91066_.f_92090_.m_7249_(down);
		this.f_96541_.f_91066_.f_92091_.m_7249_(down);
	}

	/**
	 * Only KEYSYM and SCANCODE mappings are polled; any other key type always reads as not
	 * pressed.
	 */
	private boolean isMappingPressed(KeyMapping mapping) {
		if (this.f_96541_ == null) {
			return false;
		}

		InputConstants.Key key = mapping.getKey();
		long windowHandle = this.f_96541_.m_91268_().m_85439_();
		if (key.m_84868_() == InputConstants.Type.KEYSYM) {
			return InputConstants.m_84830_(windowHandle, key.m_84873_());
		}
		if (key.m_84868_() == InputConstants.Type.SCANCODE) {
			return GLFW.glfwGetKey(windowHandle, key.m_84873_()) == GLFW.GLFW_PRESS;
		}
		return false;
	}

	/**
	 * The active axis takes priority over the hovered one. Pivot edit mode always draws the MOVE
	 * gizmo, and with no primary part Vec3.f_82478_ is used as the pivot.
	 */
	private void updateClientSelection() {
		WorkspaceClientSelection.setSelection(this.f_97732_.getWorkspacePos(), this.selectedIds, this.copyFocusedId, this.primarySelectedId);
		WorkspaceClientSelection.GizmoAxis renderedAxis = this.activeGizmoAxis != null ? this.activeGizmoAxis : this.hoverGizmoAxis;
		WorkspacePartData primary = getPrimarySelectedPart();
		Vec3 pivot = primary == null ? Vec3.f_82478_ : resolvePivotLocal(primary);
		WorkspaceClientSelection.GizmoTool renderedTool = this.pivotEditMode ? WorkspaceClientSelection.GizmoTool.MOVE : this.gizmoTool;
		WorkspaceClientSelection.setGizmo(this.f_97732_.getWorkspacePos(), renderedTool, renderedAxis, this.transformSpace, pivot);
	}

	private CompoundTag basePayload(String action) {
		CompoundTag payload = new CompoundTag();
		payload.m_128359_("Action", action);
		return payload;
	}

	private static CompoundTag vecTag(double x, double y, double z) {
		CompoundTag tag = new CompoundTag();
		tag.m_128347_("X", x);
		tag.m_128347_("Y", y);
		tag.m_128347_("Z", z);
		return tag;
	}

	private static ListTag idsToTag(Set<UUID> ids) {
		ListTag listTag = new ListTag();
		for (UUID id : ids) {
			listTag.add(StringTag.m_129297_(id.toString()));
		}
		return listTag;
	}

	private static JsonArray jsonVec(double x, double y, double z) {
		JsonArray array = new JsonArray();
		array.add(toPreciseJsonNumber(x));
		array.add(toPreciseJsonNumber(y));
		array.add(toPreciseJsonNumber(z));
		return array;
	}

	/**
	 * BigDecimal.valueOf goes through Double.toString, so 0.1 becomes 0.100000000000000 rather
	 * than its binary expansion. NaN and infinities are written as zero.
	 */
	private static BigDecimal toPreciseJsonNumber(double value) {
		if (!Double.isFinite(value)) {
			return BigDecimal.ZERO.setScale(15, RoundingMode.HALF_UP);
		}
		return BigDecimal.valueOf(value).setScale(15, RoundingMode.HALF_UP);
	}

	private static Vec3 toYuushyaPosPixels(Vec3 blocksPosition, Vec3 scale) {
		return new Vec3(
				toYuushyaAxisPixels(blocksPosition.f_82479_, scale.f_82479_),
				toYuushyaAxisPixels(blocksPosition.f_82480_, scale.f_82480_),
				toYuushyaAxisPixels(blocksPosition.f_82481_, scale.f_82481_)
		);
	}

	/**
	 * Example: 0.5 blocks at an axis scale of 2 gives 8 / 2 = 4 pixels. Non-finite input, or a
	 * scale within 1e-9 of zero, gives 0 instead of dividing.
	 */
	private static double toYuushyaAxisPixels(double blocksPosition, double axisScale) {
		if (!Double.isFinite(blocksPosition) || !Double.isFinite(axisScale)) {
			return 0.0;
		}
		if (Math.abs(axisScale) < 1.0E-9) {
			return 0.0;
		}
		return blocksToPixels(blocksPosition) / axisScale;
	}

	private static double blocksToPixels(double blocks) {
		return blocks * 16.0;
	}

	private static double pixelsToBlocks(double pixels) {
		return pixels / 16.0;
	}

	/**
	 * Examples: 1.50 gives "1.5", 2 gives "2.0", 1e20 gives a plain digit string without an
	 * exponent, and anything under 5e-16 rounds to "0.0".
	 */
	private static String format(double value) {
		if (!Double.isFinite(value)) {
			return "0.0";
		}
		BigDecimal normalized = BigDecimal.valueOf(value)
				.setScale(15, RoundingMode.HALF_UP)
				.stripTrailingZeros();
		String text = normalized.toPlainString();
		if (!text.contains(".")) {
			return text + ".0";
		}
		return text;
	}

	/**
	 * Double.parseDouble also accepts surrounding whitespace, "NaN", "Infinity" and a trailing d
	 * or f, so callers can receive non-finite values.
	 */
	private static Double parseDouble(String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	/**
	 * Only a JSON boolean true counts; the string "true" reads as false.
	 */
	private static boolean readTextStyle(String rawJson, String key) {
		JsonObject object = resolveEditableTextObject(rawJson, false);
		if (object == null || !object.has(key)) {
			return false;
		}
		JsonElement value = object.get(key);
		return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
	}

	/**
	 * Rules by input shape. A null mutator returns the raw text unchanged, or "" for null. Blank,
	 * unparsable or JSON null input is discarded and replaced by {"text":"Text"}. An object is
	 * edited in place. For an array, its first element is edited, and a new text object is
	 * inserted or put over a first element that is not an object. Any other primitive becomes an
	 * object whose text is the raw string exactly as given.
	 */
	private static String updateTextJson(String rawJson, Consumer<JsonObject> mutator) {
		if (mutator == null) {
			return rawJson == null ? "" : rawJson;
		}

		JsonElement root = null;
		if (rawJson != null && !rawJson.isBlank()) {
			try {
				root = JsonParser.parseString(rawJson);
			} catch (Exception ignored) {
			}
		}

		if (root == null || root.isJsonNull()) {
			JsonObject created = new JsonObject();
			created.addProperty("text", "Text");
			mutator.accept(created);
			return GSON.toJson(created);
		}

		if (root.isJsonObject()) {
			JsonObject obj = root.getAsJsonObject();
			mutator.accept(obj);
			return GSON.toJson(obj);
		}

		if (root.isJsonArray()) {
			JsonArray array = root.getAsJsonArray();
			JsonObject target = null;
			if (!array.isEmpty() && array.get(0).isJsonObject()) {
				target = array.get(0).getAsJsonObject();
			} else {
				target = new JsonObject();
				target.addProperty("text", "Text");
				if (array.isEmpty()) {
					array.add(target);
				} else {
					array.set(0, target);
				}
			}
			mutator.accept(target);
			return GSON.toJson(array);
		}

		JsonObject fallback = new JsonObject();
		fallback.addProperty("text", rawJson == null ? "Text" : rawJson);
		mutator.accept(fallback);
		return GSON.toJson(fallback);
	}

	/**
	 * Differs from updateTextJson on unparsable input: with createIfMissing it keeps the raw
	 * string as the text instead of discarding it. For an array without a leading object it
	 * returns a new object that is not added to the array.
	 */
	private static JsonObject resolveEditableTextObject(String rawJson, boolean createIfMissing) {
		if (rawJson == null || rawJson.isBlank()) {
			if (!createIfMissing) {
				return null;
			}
			JsonObject obj = new JsonObject();
			obj.addProperty("text", "Text");
			return obj;
		}

		try {
			JsonElement root = JsonParser.parseString(rawJson);
			if (root.isJsonObject()) {
				return root.getAsJsonObject();
			}
			if (root.isJsonArray()) {
				JsonArray array = root.getAsJsonArray();
				if (!array.isEmpty() && array.get(0).isJsonObject()) {
					return array.get(0).getAsJsonObject();
				}
				if (createIfMissing) {
					JsonObject obj = new JsonObject();
					obj.addProperty("text", "Text");
					return obj;
				}
			}
		} catch (Exception ignored) {
		}

		if (!createIfMissing) {
			return null;
		}

		JsonObject fallback = new JsonObject();
		fallback.addProperty("text", rawJson);
		return fallback;
	}

	private void applyThemeFromHex(String raw, boolean updateInput) {
		applyThemeFromHex(raw, updateInput, false);
	}

	/**
	 * Invalid hex leaves everything unchanged. The colors set below are constants; the hex itself
	 * is only stored, shown and synced. A change is detected ignoring case, so a case-only edit is
	 * never re-sent to the server.
	 */
	private void applyThemeFromHex(String raw, boolean updateInput, boolean syncServer) {
		String normalized = normalizeHex(raw);
		if (normalized == null) {
			return;
		}

		boolean changed = !normalized.equalsIgnoreCase(this.themeHex);
		this.themeHex = normalized.toUpperCase(Locale.ROOT);
		if (updateInput && this.themeHexInput != null) {
			this.themeHexInput.m_94144_(this.themeHex);
		}

		int panelRgb = 0x14181C;
		int headerRgb = 0xF2F2F2;
		int selectedRgb = 0x294560;
		int hoverRgb = 0x1A1E22;
		int offRgb = 0x0F1316;
		int copyRgb = 0xA06AE8;

		this.panelShadowColor = withAlpha(0, 0x80);
		this.panelColor = withAlpha(panelRgb, 0xBC);
		this.panelBorderColor = withAlpha(0xFFFFFF, 0x59);
		this.panelHeaderColor = withAlpha(0x0E1013, 0xE4);
		this.textColor = 0xFFE5E5E5;
		this.headerTextColor = withAlpha(headerRgb, 0xFF);
		this.listSelectedBgColor = withAlpha(selectedRgb, 0xD8);
		this.listNormalBgColor = withAlpha(0x000000, 0x80);
		this.listHoverBgColor = withAlpha(hoverRgb, 0xD8);
		this.listOffBgColor = withAlpha(offRgb, 0xC0);
		this.selectionOutlineColor = withAlpha(0xFFFFFF, 0x33);
		this.copyFocusColor = withAlpha(copyRgb, 0xFF);
		this.mutedTextColor = 0xFF8A8A8A;
		this.hiddenTextColor = 0xFF9AA3AA;
		this.hiddenMutedTextColor = 0xFF727B82;
		StyledButton.applyTheme(0x898989);
		SteppedSlider.applyTheme(0x57A9F5);
		applyAxisSliderColors();
		if (syncServer && changed) {
			sendThemeHexToServer(this.themeHex);
		}
	}

	/**
	 * Trims whitespace, drops one leading '#' and expands three digits, so "#0F8" becomes
	 * "00FF88". Exactly six hex digits are required, and letter case is kept.
	 */
	private static String normalizeHex(String raw) {
		if (raw == null) {
			return null;
		}
		String value = raw.trim();
		if (value.startsWith("#")) {
			value = value.substring(1);
		}
		if (value.length() == 3) {
			value = "" + value.charAt(0) + value.charAt(0) + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2);
		}
		if (value.length() != 6 || !value.matches("[0-9a-fA-F]{6}")) {
			return null;
		}
		return value;
	}

	/**
	 * Folder keys are trimmed and cut to 48 characters, so names that match up to that length
	 * share collapse state and accent color.
	 */
	private static String normalizeFolderName(String raw) {
		if (raw == null) {
			return "";
		}
		String value = raw.trim();
		if (value.length() > 48) {
			value = value.substring(0, 48);
		}
		return value;
	}

	/**
	 * Blank names get a fixed grey that is never cached. Any other name is cached on first use.
	 */
	private int getFolderAccentColor(String folderName) {
		String normalized = normalizeFolderName(folderName);
		if (normalized.isBlank()) {
			return 0x6A727A;
		}
		return this.folderAccentColors.computeIfAbsent(normalized, WorkspaceScreen::randomFolderColor);
	}

	/**
	 * The color depends only on the name's hash. Hue comes from the low 16 bits, saturation falls
	 * between 0.55 and 0.80, and brightness between 0.80 and 0.92. The mask drops the top byte, so
	 * the caller must add alpha.
	 */
	private static int randomFolderColor(String folderName) {
		int hash = folderName == null ? 0 : folderName.hashCode();
		float hue = ((hash & 0xFFFF) / 65535.0f);
		float sat = 0.55f + (((hash >>> 16) & 0x3F) / 256.0f);
		float bri = 0.80f + (((hash >>> 22) & 0x1F) / 256.0f);
		return Mth.m_14169_(hue, Math.min(0.85f, sat), Math.min(0.95f, bri)) & 0xFFFFFF;
	}

	private boolean isFolderCollapsed(String folderName) {
		return this.collapsedFolders.contains(normalizeFolderName(folderName));
	}

}
