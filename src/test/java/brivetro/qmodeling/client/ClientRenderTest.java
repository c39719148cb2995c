/*
 * Checks what the client draws for workspace parts by reading the text the Console render command
 * prints: quad counts and bounds for block parts, text and item entries, hatch rotation, gizmo and
 * selection lines, emitter particles and image textures. Parts reach the block through the editor.
 * openEditor places the block and uses it with the key, send writes the action name into a payload
 * and posts it, and paste sets each part's position before packing it into a PASTE payload. The
 * image test serves a PNG, a two-frame GIF and a missing file from a local HTTP server and checks
 * the drawn pixels through texture and pixels.
 */
package brivetro.qmodeling.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Console;
import standin.Host;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.network.WorkspaceActionPacket;

/** Issue 4: what the client draws for a workspace's parts, read from the host's render verb. */
class ClientRenderTest {
	private static final BlockPos POS = new BlockPos(0, 1, 0);
	private Host host;

	@BeforeEach
	void newWorld() {
		host = Host.fresh();
		// Cleared with each new host so a selection left by an earlier test can't add gizmo lines
		// to a frame.
		WorkspaceClientSelection.clear();
	}

	/** Places the block and opens its editor with the key, as a player does before editing. */
	private void openEditor(String item) {
		Console.run("give qmodeling:" + item);
		Console.run("place 0 1 0");
		Console.run("give qmodeling:workspace_key");
		Console.run("use 0 1 0");
	}

	private void send(String action, CompoundTag payload) {
		// The action name is written into the caller's tag, so any tag passed here is changed.
		payload.putString(WorkspaceActionPacket.ACTION, action);
		PacketDistributor.sendToServer(new WorkspaceActionPacket(POS, payload));
		host.sync();
	}

	/** Pastes the parts at the given positions, as the editor adds text, image and emitter parts. */
	private void paste(List<WorkspacePartData> parts, Vec3... positions) {
		ListTag list = new ListTag();
		for (int i = 0; i < parts.size(); i++) {
			// setPosition changes the caller's part objects; positions needs at least as many
			// entries as there are parts.
			parts.get(i).setPosition(positions[i]);
			list.add(parts.get(i).toTag());
		}
		CompoundTag payload = new CompoundTag();
		payload.put("Parts", list);
		send(WorkspaceActionPacket.PASTE, payload);
	}

	private UUID firstPartId() {
		// The first part's id as the client holds it, used to address that part in TRANSFORM.
		return ((WorkspaceBlockEntity) host.clientLevel.getBlockEntity(POS)).getPartsView().get(0).getId();
	}

	private static CompoundTag vec(double x, double y, double z) {
		CompoundTag tag = new CompoundTag();
		tag.putDouble("X", x);
		tag.putDouble("Y", y);
		tag.putDouble("Z", z);
		return tag;
	}

	@Test
	void aStonePartIsMeshedAtItsPositionAndFollowsItsTransform() {
		openEditor("workspace");
		Console.run("give minecraft:stone off");
		send(WorkspaceActionPacket.ADD_OFFHAND, new CompoundTag());
		// A stone at the part origin fills the block at (0, 1, 0): six faces, from y 1 to 2.
		assertTrue(Console.run("render").contains("model solid: 6 quads, bounds 0.00 1.00 0.00 -> 1.00 2.00 1.00"));

		CompoundTag transform = new CompoundTag();
		transform.putUUID("PartId", firstPartId());
		transform.put("Position", vec(1.0D, 2.0D, 0.5D));
		transform.put("Rotation", vec(0.0D, 45.0D, 0.0D));
		transform.put("Scale", vec(1.0D, 2.0D, 1.0D));
		// The centre is the block at (0, 1, 0) plus the position (1, 2, 0.5) plus half a block,
		// giving (1.5, 3.5, 1); the y scale of 2 gives y 2.5 to 4.5, and 0.71 is half the unit
		// diagonal, sqrt(2) / 2.
		send(WorkspaceActionPacket.TRANSFORM, transform);
		// Centre (1.5, 3.5, 1), twice as tall, turned 45 degrees: half a diagonal (0.71) either side.
		assertTrue(Console.run("render").contains("model solid: 6 quads, bounds 0.79 2.50 0.29 -> 2.21 4.50 1.71"));
	}

	@Test
	void textAndItemPartsDrawTheirStringAndTheirItem() {
		openEditor("workspace");
		// The text part is pasted at (0, 1, 0); its string is given as a JSON text component.
		paste(List.of(WorkspacePartData.createTextPart("{\"text\":\"Hello world\"}", "")), new Vec3(0.0D, 1.0D, 0.0D));
		// An item that places no block becomes an item part.
		Console.run("give qmodeling:workspace_key off");
		send(WorkspaceActionPacket.ADD_OFFHAND, new CompoundTag());
		String frame = Console.run("render");
		assertTrue(frame.contains("text \"Hello world\""), frame);
		// The item part sits at the centre of the block at (0, 1, 0), half a block in from each
		// side.
		assertTrue(frame.contains("item qmodeling:workspace_key at 0.50 1.50 0.50"), frame);
	}

	@Test
	void anOpenHatchTurnsItsModelAboutTheHinge() {
		openEditor("workspace_hatch");
		Console.run("give minecraft:stone off");
		send(WorkspaceActionPacket.ADD_OFFHAND, new CompoundTag());
		// After FINISH, the next use opens the hatch instead of working on the editor.
		send(WorkspaceActionPacket.FINISH, new CompoundTag());
		String closed = Console.run("render");
		// Closed, the stone fills the hatch's own block.
		assertTrue(closed.contains("bounds 0.00 1.00 0.00 -> 1.00 2.00 1.00"), closed);
		Console.run("give minecraft:stone");
		Console.run("use 0 1 0");
		// The player faces south, so the hatch faces north: open, it turns a quarter about its
		// lower south edge into the block south of it.
		String open = Console.run("render");
		assertTrue(open.contains("model solid: 6 quads, bounds 0.00 1.00 1.00 -> 1.00 2.00 2.00"), open);
	}

	@Test
	void aPartSelectedInTheEditorDrawsTheGizmoAndItsSelectionBox() {
		openEditor("workspace");
		Console.run("give minecraft:stone off");
		send(WorkspaceActionPacket.ADD_OFFHAND, new CompoundTag());
		// With no part selected, the frame has no lines batch.
		Console.run("tick");
		assertFalse(Console.run("render").contains("lines"));
		for (GuiEventListener child : host.minecraft.screen.children()) {
			if (child instanceof AbstractWidget list && list.getClass().getSimpleName().equals("PartList")) {
				// Clicks the PartList at its horizontal centre, 8 pixels below its top, the first
				// row, which selects the stone.
				Console.run("click " + (list.getX() + list.getWidth() / 2) + " " + (list.getY() + 8));
			}
		}
		Console.run("tick");
		// Move gizmo: three arrows of three strokes; pivot marker and selection box: twelve edges each.
		String frame = Console.run("render");
		// Each line is two vertices, so (9 + 12 + 12) * 2 = 66; the gizmo reaches 0.55 past the
		// block on each axis.
		assertTrue(frame.contains("lines: " + (9 + 12 + 12) * 2 + " vertices, bounds -0.00 1.00 -0.00 -> 1.55 2.55 1.55"), frame);

		// An image part's batch comes between the gizmo's lines and the selection box's.
		paste(List.of(WorkspacePartData.createImagePart("", "")), new Vec3(2.0D, 0.0D, 0.0D));
		frame = Console.run("render");
		// The gizmo and pivot now form one batch of (9 + 12) * 2 = 42 vertices, and the selection
		// box a separate batch of 24 with the stone's bounds.
		assertTrue(frame.contains("lines: " + (9 + 12) * 2 + " vertices") && frame.contains("lines: " + 12 * 2 + " vertices, bounds -0.00 1.00 -0.00 -> 1.00 2.00 1.00"), frame);
	}

	@Test
	void anEnabledEmitterSpawnsItsParticlesEachTickAndADisabledOneNone() {
		openEditor("workspace");
		WorkspacePartData flame = WorkspacePartData.createParticleEmitterPart("");
		WorkspacePartData heart = WorkspacePartData.createParticleEmitterPart("");
		CompoundTag emitter = flame.getBlockEntityData().getCompound("QModelingParticleEmitter");
		// Count 2 with Delay 0 asks for two flame particles each tick; brightness 15 makes the
		// emitter bright.
		emitter.putBoolean("Enabled", true);
		emitter.putString("Type", "minecraft:flame");
		emitter.putInt("Count", 2);
		emitter.putInt("Delay", 0);
		flame.setBrightness(15);
		CompoundTag disabled = heart.getBlockEntityData().getCompound("QModelingParticleEmitter");
		disabled.putBoolean("Enabled", false);
		disabled.putString("Type", "minecraft:heart");
		// The flame emitter sits at (0, 0, 1), so its particles appear at the centre of block (0,
		// 1, 1): 0.50 1.50 1.50.
		paste(List.of(flame, heart), new Vec3(0.0D, 0.0D, 1.0D), Vec3.ZERO);
		String frame = Console.run("render");
		// A bright emitter's particles are marked for the glow mixin.
		assertEquals(2, frame.split("particle minecraft:flame at 0.50 1.50 1.50 emissive", -1).length - 1, frame);
		assertFalse(frame.contains("heart"), frame);
		// A second render in the same game tick spawns nothing; only after tick does the flame
		// come back.
		assertFalse(Console.run("render").contains("particle"), "one burst a game tick");
		Console.run("tick");
		assertTrue(Console.run("render").contains("particle minecraft:flame"));
	}

	@Test
	void imagePartsDrawTheirDownloadedTextureAndAFailedUrlIsRetriedAfterFiveSeconds() throws Exception {
		Map<String, Integer> requests = new ConcurrentHashMap<>();
		byte[] png = png();
		byte[] gif = gif();
		// Port 0 lets the system pick a free port, read back through getAddress for the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Requests are counted per path, which tells a retry apart from a texture that is
			// kept.
			requests.merge(path, 1, Integer::sum);
			byte[] body = path.equals("/red.png") ? png : path.equals("/flash.gif") ? gif : null;
			if (body == null) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "image/gif");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		try {
			String base = "http://localhost:" + server.getAddress().getPort();
			openEditor("workspace");
			paste(List.of(WorkspacePartData.createImagePart(base + "/red.png", ""), WorkspacePartData.createImagePart(base + "/flash.gif", ""),
				WorkspacePartData.createImagePart(base + "/gone.png", "")), Vec3.ZERO, new Vec3(2.0D, 0.0D, 0.0D), new Vec3(4.0D, 0.0D, 0.0D));
			// Only the second frame is inspected, after one render has already run.
			Console.run("render");
			String frame = Console.run("render");
			// Each image quad is found by its bounds: at z 0.50, the middle of the block, and
			// offset in x by its pasted position.
			ResourceLocation red = texture(frame, "bounds 0.00 1.00 0.50 -> 1.00 2.00 0.50");
			ResourceLocation flash = texture(frame, "bounds 2.00 1.00 0.50 -> 3.00 2.00 0.50");
			// Pixels come back with alpha in the highest byte and red in the lowest, so opaque red
			// reads 0xFF0000FF and opaque blue 0xFFFF0000.
			assertEquals(0xFF0000FF, pixels(red));
			// The GIF's frames (red, blue) follow each other every 0.1 s as frames are drawn.
			Set<Integer> seen = new HashSet<>();
			// Up to 20 renders 30 ms apart, about 0.6 s, give the 0.1 s frames time to alternate;
			// the loop stops once both colours are seen.
			for (int i = 0; i < 20 && seen.size() < 2; i++) {
				seen.add(pixels(flash));
				Thread.sleep(30L);
				Console.run("render");
			}
			assertEquals(Set.of(0xFF0000FF, 0xFFFF0000), seen);
			// Without an image the part shows the missing texture.
			assertTrue(frame.contains("entity_translucent[minecraft:missingno]: 4 vertices, bounds 4.00 1.00 0.50 -> 5.00 2.00 0.50"), frame);
			// The failed URL has been asked for once.
			assertEquals(1, requests.get("/gone.png"));
			// After just over five seconds, two more renders request the failed URL again, while
			// the red PNG, which loaded, is not fetched a second time.
			Thread.sleep(5_100L);
			Console.run("render");
			Console.run("render");
			assertEquals(2, requests.get("/gone.png"));
			assertEquals(1, requests.get("/red.png"));
		} finally {
			// Stopped with no delay, even when an assertion fails.
			server.stop(0);
		}
	}

	private static ResourceLocation texture(String frame, String bounds) {
		// Pattern.quote keeps the dots in the bounds literal; the texture id is taken from the
		// entity_translucent batch with those exact bounds.
		Matcher matcher = Pattern.compile("entity_translucent\\[(qmodeling:workspace/url/[0-9a-f]+)]: 4 vertices, " + Pattern.quote(bounds)).matcher(frame);
		assertTrue(matcher.find(), frame);
		return ResourceLocation.tryParse(matcher.group(1));
	}

	private int pixels(ResourceLocation texture) {
		// Reads the top-left pixel; the texture behind the id is expected to be a DynamicTexture.
		return ((DynamicTexture) host.minecraft.getTextureManager().getTexture(texture)).getPixels().getPixelRGBA(0, 0);
	}

	private static BufferedImage filled(int width, int height, int rgb) {
		// TYPE_INT_RGB has no alpha channel, so every pixel is opaque.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		return image;
	}

	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 32 by 16, so the image is not square.
		ImageIO.write(filled(32, 16, 0xFF0000), "png", out);
		return out.toByteArray();
	}

	/** Two 16 x 16 frames, red then blue, 0.1 s each. */
	private static byte[] gif() throws Exception {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(stream);
			writer.prepareWriteSequence(null);
			for (int rgb : new int[] {0xFF0000, 0x0000FF}) {
				BufferedImage frame = filled(16, 16, rgb);
				// Each frame's default metadata gets a GraphicControlExtension node; delayTime is
				// in hundredths of a second, so 10 gives 0.1 s per frame.
				IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
				String format = metadata.getNativeMetadataFormatName();
				IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
				IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
				control.setAttribute("disposalMethod", "none");
				control.setAttribute("userInputFlag", "FALSE");
				control.setAttribute("transparentColorFlag", "FALSE");
				control.setAttribute("delayTime", "10");
				control.setAttribute("transparentColorIndex", "0");
				root.appendChild(control);
				// The tree from getAsTree is a copy, so the node takes effect only once
				// setFromTree writes it back.
				metadata.setFromTree(format, root);
				writer.writeToSequence(new IIOImage(frame, null, metadata), null);
			}
			writer.endWriteSequence();
		}
		return out.toByteArray();
	}
}
