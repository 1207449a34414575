/*
 * Renders a 32-by-32 ground grid as an M3G mesh of textured quads and keeps a 64-by-64 pixel
 * buffer in step with it. Per-cell terrain bytes given to setTerrainData drive both:
 * rebuildVertices turns them into heights, tile texture coordinates and markers, while
 * refreshPixels and markVisibleCells paint cell colours and overlay marks. The static helpers
 * answer height, passability and path queries, adding the offsets kept by scrollBy so positions
 * map back onto the mesh grid. findPath runs a bounded A* search over the 3x3 block of tiles held
 * by MapScroller. setTerrainData must run before buildMesh, because rebuildVertices reads
 * terrainData without a null check.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import main.CoreMessageHandler;
import main.GameBoard;
import main.GameCanvas;

public final class TerrainRenderer {
	private VertexBuffer vertexBuffer;
	private Appearance appearance;
	private TriangleStripArray stripArray;
	/**
	 * Cells per side; the shifts by 5 throughout the class (x << 5, id >> 5) hard-code this same
	 * value of 32.
	 */
	public static int gridSize = 32;
	/**
	 * Multiplier that packs a cell (x, y) into one int as x * rowStride + y for findPath, so (3,
	 * 7) becomes 30007.
	 */
	public static int rowStride = 10000;
	/**
	 * Half the width of a mesh cell, so each cell spans 10 world units.
	 */
	private static int halfCell = 5;
	/**
	 * Four bytes per cell at ((x << 5) + y) << 2. Bytes 0–1 form a 16-bit value whose low 10 bits
	 * are the tile flags and bits 10–11 the texture rotation. Bit 6 of byte 0 is read by
	 * isBlocked, byte 2 is a marker height, and byte 3 holds a height in its low 5 bits and a
	 * marker variant in bits 6–7.
	 */
	private static byte[] terrainData;
	private Texture2D texture;
	private static Fog fog;
	/**
	 * Each entry is read as {x, z} in map tile coordinates and converted by toGridIndex.
	 */
	public static short[][] routeCells;
	public static String[] labels;
	public static String title;
	public static String subtitle;
	private TargetSelector selector;
	public static int titleColor = 7668;
	public Mesh mesh;
	private ObjectList routeMarks;
	private ObjectList extraMarks;
	private ObjectList groupMarks;
	private ObjectList unitMarks;
	/**
	 * Number of quads in the mesh; each takes 4 vertices, 12 position shorts and 8
	 * texture-coordinate shorts.
	 */
	private int gridDim;
	private short[] positions;
	private short[] texCoords;
	/**
	 * Copied over positions and texCoords at the start of every rebuild, so slots not written in
	 * that pass fall back to these values.
	 */
	private short[] basePositions;
	private VertexArray positionArray;
	private VertexArray texCoordArray;
	private int textureSize;
	/**
	 * Scratch heights for the current quad's four corners, reused so each rebuild does not
	 * allocate.
	 */
	private short[] cellCorners;
	/**
	 * Each entry is read as {x, z, kind}; kinds 2 and 4 get one colour and every other kind gets a
	 * second.
	 */
	public short[][] extraCells;
	/**
	 * 64-by-64 colours with 2-by-2 pixels per cell, so a row of pixels is 2 * gridSize = 64 wide
	 * and one cell row spans 128 entries.
	 */
	public int[] pixels;
	/**
	 * Converts world units to cell units (1/10), set in the static initialiser.
	 */
	private static final float cellScale;
	/**
	 * Accumulated scrollBy shifts; the static queries add these so positions line up with the
	 * translated mesh.
	 */
	public static int offsetX = 0;
	public static int offsetY = 0;

	public TerrainRenderer(TargetSelector selector) {
		this.routeMarks = new ObjectList();
		this.extraMarks = new ObjectList();
		this.groupMarks = new ObjectList();
		this.unitMarks = new ObjectList();
		this.textureSize = 256;
		this.cellCorners = new short[4];
		this.pixels = new int[gridSize * gridSize << 2];
		this.selector = selector;
	}

	public final void flushOffset() {
		// Undoes every scrollBy translation since the last flush, so the mesh returns to its
		// base placement and the offsets restart at zero.
		mesh.translate(offsetX, 0.0F, offsetY);
		offsetX = 0;
		offsetY = 0;
	}

	public final void buildMesh() {
		// The image is dropped from the cache as soon as the texture owns it, so the cache does
		// not keep a second reference.
		texture = new Texture2D(GraphicsCache.makeRgbImage2D(7));
		GraphicsCache.images.remove(new Short((short) 7));
		// M3G constants: base-level mipmap with nearest filtering, repeat wrapping on both axes,
		// and modulate blending, so the vertex default colour tints the tiles.
		texture.setFiltering(208, 210);
		texture.setWrapping(241, 241);
		texture.setBlending(227);
		appearance = new Appearance();
		appearance.setTexture(0, texture);
		PolygonMode mode;
		(mode = new PolygonMode()).setCulling(160);
		mode.setShading(164);
		mode.setPerspectiveCorrectionEnable(false);
		mode.setTwoSidedLightingEnable(false);
		appearance.setPolygonMode(mode);
		if (fog == null) {
			fog = new Fog();
		}

		fog.setColor(Theme.gradientColors[0]);
		fog.setMode(81);
		fog.setLinear(Theme.dialogWidth, Theme.dialogHeight);
		// Fog is attached only when Theme.fogEnabled is set; getFog follows the same rule.
		if (Theme.fogEnabled) {
			appearance.setFog(fog);
		}

		// With the flag set, the quad count comes from GameBoard.levelMode and rebuildVertices
		// draws cells in the precomputed order from GameBoard; otherwise all 1024 cells are drawn
		// in index order.
		if (Theme.musicEnabled) {
			gridDim = GameBoard.levelMode;
		} else {
			gridDim = 1024;
		}

		// basePositions is sized like positions; the texCoords copy in rebuildVertices only uses
		// its first 8 * gridDim entries.
		positions = new short[(gridDim << 2) * 3];
		texCoords = new short[(gridDim << 2) << 1];
		basePositions = new short[(gridDim << 2) * 3];
		positionArray = new VertexArray(gridDim << 2, 3, 2);
		texCoordArray = new VertexArray(gridDim << 2, 2, 2);
		positionArray.set(0, gridDim << 2, positions);
		texCoordArray.set(0, gridDim << 2, texCoords);
		// Strips of length 4 make every cell an independent two-triangle quad; the strip array
		// uses implicit indices starting at vertex 0.
		int[] stripLengths = new int[gridDim];

		for (int i = 0; i < stripLengths.length; ++i) {
			stripLengths[i] = 4;
		}

		stripArray = new TriangleStripArray(0, stripLengths);
		vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions(positionArray, 1.0F, null);
		// The scale of 1/256 lets texCoords hold whole texel positions within the 256-pixel atlas.
		vertexBuffer.setTexCoords(0, texCoordArray, (float) (1.0D / (double) textureSize), null);
		vertexBuffer.setDefaultColor(CoreMessageHandler.defaultVertexColor);
		mesh = new Mesh(vertexBuffer, stripArray, appearance);
		mesh.setPickingEnable(true);
		mesh.setUserID(34567);
		rebuildVertices();
	}

	/**
	 * Returns the shared fog only while Theme.fogEnabled is set. It creates the fog with the same
	 * settings as buildMesh if needed, but does not re-apply them to an existing fog.
	 */
	public static Fog getFog() {
		if (Theme.fogEnabled) {
			if (fog == null) {
				fog = new Fog();
				fog.setColor(Theme.gradientColors[0]);
				fog.setMode(81);
				fog.setLinear(Theme.dialogWidth, Theme.dialogHeight);
			}

			return fog;
		} else {
			return null;
		}
	}

	/**
	 * Geometry is rebuilt only when the camera reports a change, while the overlay marks are
	 * repainted on every call.
	 */
	public final void update() {
		if (GameCanvas.instance.camera.dirty) {
			rebuildVertices();
		}

		if (pixels != null) {
			markVisibleCells();
		}
	}

	/**
	 * Paints four overlay layers: route cells, selected units, units of the current group, then
	 * extraCells. The previous marks of every layer are restored first, and later layers overwrite
	 * earlier ones on shared cells.
	 */
	private final void markVisibleCells() {
		int cellIndex;
		short[] cell;
		markCells(routeMarks);
		markCells(unitMarks);
		markCells(groupMarks);
		markCells(extraMarks);
		if (routeCells != null) {
			for (int i = 0; i < routeCells.length; ++i) {
				// For grid cell {c0, c1} the top-left pixel is c0 * 128 + (32 - c1) * 2; the check
				// keeps all four pixels of the 2-by-2 block inside the array.
				if ((cellIndex = ((cell = toGridIndex(routeCells[i][0], routeCells[i][1]))[0] * gridSize << 2) + (gridSize - cell[1] << 1))
					+ (gridSize << 1) + 1 < pixels.length && cellIndex > 0 && cell[0] >= 0 && cell[1] >= 0 && cell[0] < gridSize && cell[1] < gridSize) {
					routeMarks.add(new Integer(cellIndex));
					pixels[cellIndex] = -252928;
					pixels[cellIndex + 1] = -252928;
					pixels[cellIndex + (gridSize << 1)] = -252928;
					pixels[cellIndex + (gridSize << 1) + 1] = -252928;
				}
			}
		}

		GameUnit unit;
		if (!selector.objects.isEmpty()) {
			for (int i = 0; i < TargetSelector.instance.objects.size(); ++i) {
				SceneNode node;
				if ((node = (SceneNode) TargetSelector.instance.objects.get(i)) instanceof GameUnit
					&& (cellIndex = ((cell = toGridIndex((unit = (GameUnit) node).tile[0], unit.tile[1]))[0] * gridSize << 2) + (gridSize - cell[1] << 1))
					+ (gridSize << 1) + 1 < pixels.length && cellIndex > 0 && cell[0] >= 0 && cell[1] >= 0 && cell[0] < gridSize && cell[1] < gridSize) {
					unitMarks.add(new Integer(cellIndex));
					int color;
					// (flags | m) == flags is true only when every bit of m is already set.
					if ((unit.flags | 16777216) == unit.flags) {
						color = -65281;
					} else {
						// Units with either bit set are left unpainted, but their index has
						// already been added to unitMarks.
						if ((unit.flags | 4096) == unit.flags || (unit.flags | 268435456) == unit.flags) {
							continue;
						}

						color = -16753921;
					}

					pixels[cellIndex] = color;
					pixels[cellIndex + 1] = color;
					pixels[cellIndex + (gridSize << 1)] = color;
					pixels[cellIndex + (gridSize << 1) + 1] = color;
				}
			}
		}

		if (TargetSelector.current != null && !PlayerUnit.getInstance().units.isEmpty()) {
			for (int i = 0; i < PlayerUnit.getInstance().units.size(); ++i) {
				if ((unit = (GameUnit) PlayerUnit.getInstance().units.get(i)) != null && unit.groupId == TargetSelector.current.groupId) {
					cellIndex = ((cell = toGridIndex(unit.tile[0], unit.tile[1]))[0] * gridSize << 2) + (gridSize - cell[1] << 1);
					// The mark is recorded before the bounds check; markCells checks indices
					// itself, so an out-of-range entry is skipped there.
					groupMarks.add(new Integer(cellIndex));
					if (cellIndex + (gridSize << 1) + 1 < pixels.length && cellIndex > 0 && cell[0] >= 0 && cell[1] >= 0 && cell[0] < gridSize
						&& cell[1] < gridSize) {
						pixels[cellIndex] = -16711936;
						pixels[cellIndex + 1] = -16711936;
						pixels[cellIndex + (gridSize << 1)] = -16711936;
						pixels[cellIndex + (gridSize << 1) + 1] = -16711936;
					}
				}
			}
		}

		if (extraCells != null) {
			for (int i = 0; i < extraCells.length; ++i) {
				if ((cellIndex = ((cell = toGridIndex(extraCells[i][0], extraCells[i][1]))[0] * gridSize << 2) + (gridSize - cell[1] << 1))
					+ (gridSize << 1) + 1 < pixels.length && cellIndex > 0 && cell[0] >= 0 && cell[1] >= 0 && cell[0] < gridSize && cell[1] < gridSize) {
					extraMarks.add(new Integer(cellIndex));
					int color;
					if (extraCells[i][2] != 4 && extraCells[i][2] != 2) {
						color = -1;
					} else {
						color = -256;
					}

					pixels[cellIndex] = color;
					pixels[cellIndex + 1] = color;
					pixels[cellIndex + (gridSize << 1)] = color;
					pixels[cellIndex + (gridSize << 1) + 1] = color;
				}
			}
		}

	}

	// Restores the terrain colour of previously marked cells and forgets them.
	private void markCells(ObjectList cells) {
		if (!cells.isEmpty()) {
			int size = cells.size();

			int index;
			int color;
			for (int i = 0; i < size; ++i) {
				// Inverts the mark encoding as refreshPixels does and repaints the cell and colour it
				// painted there.
				int col = (index = ((Integer) cells.get(i)).intValue()) >> 7;
				int row = gridSize - (index >> 1) % gridSize - 1;
				if (!isBlocked(32 - row, col) && getCellFlags(32 - row, col) != 9) {
					color = -6316129;
				} else {
					color = Theme.colorPalette[Math.abs(getCellFlags(32 - row, col) - 1) % 64];
				}

				if (index + 1 < pixels.length && index > 0) {
					pixels[index] = color;
					pixels[index + 1] = color;
					if (index + (gridSize << 1) + 1 < pixels.length && index > 0) {
						pixels[index + (gridSize << 1)] = color;
						pixels[index + (gridSize << 1) + 1] = color;
					}
				}
			}

			cells.clear();
		}
	}

	/**
	 * Rebuilds every pixel from terrain flags: cells that are neither blocked nor flagged 9 get
	 * one fixed colour, the rest a palette entry. It then repaints the overlays on top.
	 */
	public final void refreshPixels() {
		int cell;
		for (int i = 0; i < pixels.length; ++i) {
			int col = i >> 7;
			int row = gridSize - (i >> 1) % gridSize - 1;
			cell = getCellFlags(32 - row, col);
			if (!isBlocked(32 - row, col) && cell != 9) {
				pixels[i] = -6316129;
			} else {
				pixels[i] = Theme.colorPalette[Math.abs(cell - 1) % 64];
			}
		}

		markVisibleCells();
	}

	public final void setTerrainData(byte[] data) {
		terrainData = data;
		refreshPixels();
	}

	/**
	 * Called after the sky theme changes: the ground takes the current tint at once instead of
	 * at the next camera move.
	 */
	public final void applyTheme() {
		vertexBuffer.setDefaultColor(CoreMessageHandler.defaultVertexColor);
	}

	/**
	 * Refills the vertex and texture-coordinate arrays from terrainData. Quad slot i is filled
	 * from the i-th cell in the chosen order, not from cell number i. The method also asks the
	 * selector to add markers, so every rebuild can add markers again.
	 */
	public final void rebuildVertices() {
		vertexBuffer.setDefaultColor(CoreMessageHandler.defaultVertexColor);
		System.currentTimeMillis();
		System.arraycopy(basePositions, 0, positions, 0, positions.length);
		System.arraycopy(basePositions, 0, texCoords, 0, texCoords.length);
		TerrainRenderer self = this;
		short[] order;
		if (Theme.musicEnabled) {
			float angle;
			// Negative headings are wrapped into the 0–360 range, less 2.5 degrees.
			if ((angle = -GameCanvas.instance.camera.heading) < 0.0F) {
				angle = angle + 360.0F - 2.5F;
			}

			// pick the precomputed cell order for the current viewing direction
			int i;
			// levelRecords holds {start, count} pairs, one per heading sector. With 16 entries
			// there are 8 sectors of 45 degrees, so an angle of 100 selects pair 2 at entries 4
			// and 5.
			if ((i = (int) (angle * (float) (GameBoard.levelRecords.length >> 1) / 360.0F)) >= GameBoard.levelRecords.length >> 1) {
				i = 0;
			}

			int start = GameBoard.levelRecords[i << 1];
			int count = GameBoard.levelRecords[1 + (i << 1)];
			short[] block = new short[count];
			System.arraycopy(GameBoard.tileData, start, block, 0, count);
			order = block;
		} else {
			short[] sequence = new short[self.gridDim];

			for (int i = 0; i < sequence.length; ++i) {
				sequence[i] = (short) i;
			}

			order = sequence;
		}

		short[] cellIds;
		int k = (cellIds = order).length;

		for (int i = 0; i < k; ++i) {
			int cx;
			int cy;
			// A cell id splits into cx = id >> 5 and cy = id % 32. Cells in the last row or column
			// are skipped, because their quad needs the heights of the next cell.
			if ((cx = (cy = cellIds[i]) >> 5) + 1 >= gridSize || (cy = cy % gridSize) + 1 >= gridSize) {
				continue;
			}

			cellCorners[0] = (short) getCellValue(cx, cy);
			cellCorners[1] = (short) getCellValue(cx + 1, cy);
			cellCorners[2] = (short) getCellValue(cx + 1, cy + 1);
			cellCorners[3] = (short) getCellValue(cx, cy + 1);
			// Vertex order per quad is (cy, cx), (cy+1, cx), (cy, cx+1), (cy+1, cx+1), so the
			// strip forms two triangles. Example: cx 2, cy 3 gives x values -25 and -35 and z
			// values 15 and 25.
			positions[i * 12] = (short) (halfCell - cy * (halfCell << 1));
			positions[i * 12 + 1] = cellCorners[0];
			positions[i * 12 + 2] = (short) (-halfCell + cx * (halfCell << 1));
			positions[i * 12 + 3] = (short) (-halfCell - cy * (halfCell << 1));
			positions[i * 12 + 4] = cellCorners[3];
			positions[i * 12 + 5] = (short) (-halfCell + cx * (halfCell << 1));
			positions[i * 12 + 6] = (short) (halfCell - cy * (halfCell << 1));
			positions[i * 12 + 7] = cellCorners[1];
			positions[i * 12 + 8] = (short) (halfCell + cx * (halfCell << 1));
			positions[i * 12 + 9] = (short) (-halfCell - cy * (halfCell << 1));
			positions[i * 12 + 10] = cellCorners[2];
			positions[i * 12 + 11] = (short) (halfCell + cx * (halfCell << 1));
			int tileIndex = getCellFlags(cx, cy);
			int yAlt = cy;
			int xAlt = cx;
			short cellCopy = cellIds[i];
			int heightIndex;
			// Byte 2 is the marker height; out-of-range cells read as 0.
			int heightCopy = (heightIndex = ((cx << 5) + cy << 2) + 2) < terrainData.length && heightIndex >= 0
				? terrainData[heightIndex] & 255 : 0;

			// A marker is added only above 64, raised by 999 - 64. Its position uses the cell's
			// world centre with the scroll offsets applied, and its variant comes from bits 6–7 of
			// byte 3.
			if (heightCopy != 0 && heightCopy > 64) {
				int px = (cellCopy % gridSize * (halfCell << 1) - halfCell + offsetX);
				int pz = (cellCopy >> 5) * (halfCell << 1) + halfCell - offsetY;
				TargetSelector sel;
				int markerIndex;
				(sel = self.selector).addMarkerAt(-px, pz, heightCopy + 999 - 64,
					(markerIndex = ((xAlt << 5) + yAlt << 2) + 3) < terrainData.length && markerIndex >= 0
						? (terrainData[markerIndex] & 192) >> 6 : 0);
			}

			int type;
			int typeIndex;
			if ((typeIndex = (xAlt << 5) + yAlt << 2) < terrainData.length && typeIndex >= 0) {
				byte hi = terrainData[typeIndex];
				byte lo = terrainData[1 + typeIndex];
				// Bits 10–11 of the 16-bit cell value give a rotation from 0 to 3.
				type = (short) (((short) ((hi & 255) << 8) | lo & 255) & 3072) >> 10;
			} else {
				type = 0;
			}

			// Tile flag 0 is drawn as tile 5; after the decrement, the indices are zero-based.
			if (tileIndex == 0) {
				tileIndex = 5;
			}

			--tileIndex;
			// The atlas holds 8 tiles of 32 pixels per row, and each tile is sampled over a
			// 30-pixel span inset by one pixel. Example: flags 11 give index 10, so u = 2 * 32 + 1
			// = 65 and v = 1 * 32 + 1 = 33.
			int u = (tileIndex % (self.textureSize >> 5) << 5) + 1;
			int v = (tileIndex / (self.textureSize >> 5) << 5) + 1;
			// type selects the rotation of the tile texture
			if (type == 0) {
				texCoords[i << 3] = (short) u;
				texCoords[1 + (i << 3)] = (short) (v + 30);
				texCoords[2 + (i << 3)] = (short) (u + 30);
				texCoords[3 + (i << 3)] = (short) (v + 30);
				texCoords[4 + (i << 3)] = (short) u;
				texCoords[5 + (i << 3)] = (short) v;
				texCoords[6 + (i << 3)] = (short) (u + 30);
				texCoords[7 + (i << 3)] = (short) v;
			} else if (type == 1) {
				texCoords[6 + (i << 3)] = (short) u;
				texCoords[7 + (i << 3)] = (short) v;
				texCoords[4 + (i << 3)] = (short) u;
				texCoords[5 + (i << 3)] = (short) (v + 30);
				texCoords[i << 3] = (short) (u + 30);
				texCoords[1 + (i << 3)] = (short) (v + 30);
				texCoords[2 + (i << 3)] = (short) (u + 30);
				texCoords[3 + (i << 3)] = (short) v;
			} else if (type == 2) {
				texCoords[i << 3] = (short) (u + 30);
				texCoords[1 + (i << 3)] = (short) v;
				texCoords[6 + (i << 3)] = (short) u;
				texCoords[7 + (i << 3)] = (short) (v + 30);
				texCoords[2 + (i << 3)] = (short) u;
				texCoords[3 + (i << 3)] = (short) v;
				texCoords[4 + (i << 3)] = (short) (u + 30);
				texCoords[5 + (i << 3)] = (short) (v + 30);
			} else if (type == 3) {
				texCoords[i << 3] = (short) u;
				texCoords[1 + (i << 3)] = (short) v;
				texCoords[2 + (i << 3)] = (short) u;
				texCoords[3 + (i << 3)] = (short) (v + 30);
				texCoords[4 + (i << 3)] = (short) (u + 30);
				texCoords[5 + (i << 3)] = (short) v;
				texCoords[6 + (i << 3)] = (short) (u + 30);
				texCoords[7 + (i << 3)] = (short) (v + 30);
			}
		}

		// The vertex arrays only see changes to the short arrays when they are set again here.
		positionArray.set(0, gridDim << 2, positions);
		texCoordArray.set(0, gridDim << 2, texCoords);
		System.currentTimeMillis();
	}

	/**
	 * Turns a world position into {row from z, column from x} by dividing by the cell width; the
	 * sign is dropped, so x = -37, z = 12 gives {1, 3}.
	 */
	public static short[] toGridCell(float x, float z) {
		short[] cell;
		(cell = new short[2])[0] = (short) (int) Math.abs(z * cellScale);
		cell[1] = (short) (int) Math.abs(x * cellScale);
		return cell;
	}

	public static int cellToPixel(int cell) {
		return cell * (halfCell << 1);
	}

	// Interpolates the terrain height inside the triangle containing the point.
	public static float heightAt(float x, float z) {
		// Removes the scroll shift so the point is in mesh coordinates; fx and fz are the position
		// inside the 10-unit cell.
		float wx = x + offsetX;
		float wz = z + offsetY;
		float fx = Math.abs(wx) % (halfCell << 1);
		float fz = Math.abs(wz) % (halfCell << 1);
		int row = (int) Math.abs(wz * cellScale) + 1;
		int col = (int) Math.abs(wx * cellScale) + 1;
		float size = (halfCell << 1);
		float height;
		// The cell's diagonal picks the triangle. Example on the first branch: h0 30, h1 60, h2
		// 90, fx 5, fz 0 gives (5*(-30) + (-30)*10 + 10*90) / 10 = 45.
		if (fx >= fz) {
			float h0 = getCellValue(row - 1, col - 1);
			float h1 = getCellValue(row - 1, col);
			float h2 = getCellValue(row, col);
			if (h0 == h1 && h1 == h2) {
				return h0;
			}

			height = ((size - fx) * (h0 - h1) + (h1 - h2) * (size - fz) + size * h2) * cellScale;
		} else {
			float h0 = getCellValue(row - 1, col - 1);
			float h1 = getCellValue(row, col - 1);
			float h2 = getCellValue(row, col);
			if (h0 == h1 && h1 == h2) {
				return h0;
			}

			height = ((fz - fx) * (h1 - h2) + fz * (h2 - h0) + size * h0) * cellScale;
		}

		return height;
	}

	/**
	 * The height is the low 5 bits of byte 3 times 3, so 0 to 93. Cells outside the data return
	 * 31.
	 */
	public final static int getCellValue(int x, int y) {
		int index;
		return (index = ((x << 5) + y << 2) + 3) < terrainData.length && index >= 0 ? (terrainData[index] & 31) * 3 : 31;
	}

	/**
	 * The low 10 bits of bytes 0–1; out-of-range cells return 0.
	 */
	private static int getCellFlags(int x, int y) {
		int index;
		if ((index = (x << 5) + y << 2) < terrainData.length && index >= 0) {
			byte hi = terrainData[index];
			byte lo = terrainData[1 + ((x << 5) + y << 2)];
			return (short) ((short) ((hi & 255) << 8) | lo & 255) & 1023;
		} else {
			return 0;
		}
	}

	/**
	 * The mesh moves opposite to the offset; flushOffset later applies the accumulated offset back
	 * in one translate.
	 */
	public final void scrollBy(int dx, int dy) {
		mesh.translate(-dx, 0.0F, -dy);
		offsetX += dx;
		offsetY += dy;
	}

	/**
	 * Only the two end cells are compared. The same cell returns true, and a height drop of more
	 * than 6 (at least three steps of 3) returns false; otherwise the result is isBlocked of the
	 * first cell.
	 */
	public final static boolean hasLineOfSight(float x1, float y1, float x2, float y2) {
		float ax = x1 + offsetX;
		float ay = y1 + offsetY;
		float bx = x2 + offsetX;
		float by = y2 + offsetY;
		int ry1 = (int) Math.abs(ay * cellScale);
		int cx1 = (int) Math.abs(ax * cellScale);
		int ry2 = (int) Math.abs(by * cellScale);
		int cx2 = (int) Math.abs(bx * cellScale);
		if (ry1 == ry2 && cx1 == cx2) {
			return true;
		}

		if (getCellValue(ry1, cx1) - getCellValue(ry2, cx2) > 6) {
			return false;
		}

		return isBlocked(ry1, cx1);
	}

	// Height cost of a map cell, read from the 3x3 block of loaded map tiles.
	private static final int cellCost(int x, int y) {
		// The origin is the corner of the 3x3 tile block. Example: posX 5 and posY 7 give origin
		// (128, 192), so map cell (170, 200) is tile 3 at local cell (10, 8). The return value is
		// byte 3's low 5 bits times 2, or 31 outside the block.
		int originX = GameBoard.getInstance().posX - 1 << 5;
		int originY = GameBoard.getInstance().posY - 1 << 5;
		int tile;
		if ((tile = 3 * (x - originX >> 5) + (y - originY >> 5)) <= 8 && tile >= 0) {
			int index = (((x - originX) % gridSize << 5) + (y - originY) % gridSize << 2) + 3;
			byte[] data = MapScroller.tiles[tile];
			if (index < data.length && index >= 0) {
				return (data[index] & 31) * (halfCell >> 1);
			}

			return 31;
		}

		return 31;
	}

	/**
	 * Reads the same byte 0 bit 6 as isBlocked, but from the MapScroller tile. It also requires y
	 * to lie within the block's three tile columns, and returns false outside them.
	 */
	public static final boolean isPassable(int x, int y) {
		int originX = GameBoard.getInstance().posX - 1 << 5;
		int originY = GameBoard.getInstance().posY - 1 << 5;
		int tile = 3 * (x - originX >> 5) + (y - originY >> 5);
		int localX = (x - originX) % gridSize;
		int localY = (y - originY) % gridSize;
		if (tile <= 8 && tile >= 0 && y >= originY && y - originY < gridSize * 3) {
			byte[] data = MapScroller.tiles[tile];
			int index;
			if ((index = (localX << 5) + localY << 2) < data.length && index >= 0) {
				return (data[index] & 64) >> 6 != 0;
			}

			return false;
		}

		return false;
	}

	/**
	 * Shifts map coordinates so that MapScroller's tile lands at grid cell 16 before the lookup.
	 */
	public final static boolean isWalkable(int x, int y) {
		return isBlocked(x - MapScroller.tileX + (gridSize >> 1), y - MapScroller.tileY + (gridSize >> 1));
	}

	/**
	 * The result is {z-based row, mirrored x-based column}; a position equal to MapScroller's tile
	 * maps to {16, 16}.
	 */
	private static short[] toGridIndex(short x, short z) {
		short[] cell;
		(cell = new short[2])[1] = (short) (32 - (x - MapScroller.tileX + (gridSize >> 1)));
		cell[0] = (short) (z - MapScroller.tileY + (gridSize >> 1));
		return cell;
	}

	/**
	 * True only when bit 6 of the cell's byte 0 is set; cells outside the data return false.
	 */
	private static boolean isBlocked(int x, int y) {
		int index;
		return (index = (x << 5) + y << 2) < terrainData.length && index >= 0 && ((int) terrainData[(x << 5) + y << 2] & 64) >> 6 != 0;
	}

	// A* search over map cells; fills path from the goal back towards the start.
	public final static void findPath(int startX, int startY, int goalX, int goalY, ObjectList path, boolean reportTarget) {
		path.clear();
		// Start and goal are packed with rowStride; equal cells return at once with an empty path
		// and no report.
		int start = startX * rowStride + startY;
		int goal = goalX * rowStride + goalY;
		if (start == goal) {
			return;
		}

		ObjectList open = new ObjectList();
		ObjectList closed = new ObjectList();
		open.add(new GridCell(start, 0, 0, 5));
		int iterations = 0;
		boolean found = false;

		// The open list is scanned linearly for the lowest sum, and at most about 500 nodes are
		// expanded before the search gives up.
		while (open.size() != 0 && iterations++ <= 500) {
			GridCell best = (GridCell) open.get(0);
			int openSize = open.size();

			for (int i = 0; i < openSize; ++i) {
				GridCell candidate;
				if ((candidate = (GridCell) open.get(i)).sum < best.sum) {
					best = candidate;
				}
			}

			open.remove(best);
			closed.add(best);
			if (best.index == goal) {
				found = true;
				break;
			}

			// only the even directions 2, 4, 6 and 8 are visited
			for (int dir = 1; dir < 9; ++dir) {
				if (dir % 2 == 1) {
					++dir;
				}

				// Directions 2, 4, 6 and 8 give offsets (0,-1), (-1,0), (1,0) and (0,1). Because
				// dy is multiplied by rowStride, dy changes x and dx changes y.
				int dx = (dir - 1) % 3 - 1;
				int dy = (dir - 1) / 3 - 1;
				int n;
				if ((n = best.index + rowStride * dy + dx) >= 0) {
					int bx = best.index / rowStride;
					int by = best.index % rowStride;
					int nx = n / rowStride;
					int ny = n % rowStride;

					boolean walkable;
					if (nx == bx && ny == by) {
						walkable = true;
					} else if (cellCost(nx, ny) - cellCost(bx, by) > halfCell) {
						walkable = false;
					} else {
						walkable = isPassable(nx, ny);
					}

					if (walkable) {
						GridCell closedCell = null;
						int closedSize = closed.size();

						for (int j = 0; j < closedSize; ++j) {
							GridCell entry;
							if ((entry = (GridCell) closed.get(j)).index == n) {
								closedCell = entry;
								break;
							}
						}

						if (closedCell == null) {
							GridCell known = null;
							int openCount = open.size();

							for (int j = 0; j < openCount; ++j) {
								GridCell entry;
								if ((entry = (GridCell) open.get(j)).index == n) {
									known = entry;
									break;
								}
							}

							if (known == null) {
								int px = n % rowStride;
								int py = n / rowStride;
								int gx = goal % rowStride;
								int gy = goal / rowStride;
								// The heuristic is the Manhattan distance to the goal times 10,
								// matching the cost of 10 per straight step.
								int heuristic = (Math.abs(gx - px) + Math.abs(gy - py)) * 10;

								GridCell newCell;
								if (Math.abs(dx) == Math.abs(dy)) {
									newCell = new GridCell(n, best.left + 14, heuristic, dir - 1);
								} else {
									newCell = new GridCell(n, best.left + 10, heuristic, dir - 1);
								}

								newCell.next = best;
								open.add(newCell);
							} else {
								int delta;
								int cost;
								if ((delta = known.index - best.index) != best.index - rowStride - 1 && delta != best.index - rowStride + 1
									&& delta != best.index + rowStride - 1 && delta != best.index + rowStride + 1) {
									cost = best.left + 10;
								} else {
									cost = best.left + 14;
								}

								// An open node reached more cheaply is re-parented and its sum
								// recomputed, so the best parent chain is kept.
								if (known.left > cost) {
									known.next = best;
									known.left = cost;
									known.sum = known.left + known.top;
								}
							}
						}
					}
				}
			}
		}

		if (found) {
			GridCell last = (GridCell) closed.get(closed.size() - 1);
			path.add(last);

			// The walk goes from the goal back along next links and stops at the parentless start,
			// which is not added. Example: start (1,1) to goal (1,3) yields [goal, (1,2)].
			for (GridCell p = last.next; p.index != start || p.next != null; p = p.next) {
				path.add(p);
			}

			return;
		}

		// On failure the goal is either sent as a "goalX:goalY" entry or shown to the player as a
		// message.
		if (reportTarget) {
			GameCanvas.connection.writeEntry((byte) 0, (short) 778, (new StringBuffer()).append(goalX).append(":").append(goalY).toString());
			return;
		}

		GameCanvas.showMessage("\u0413\u043e\u0440\u044b \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u043f\u0440\u043e\u0447\u043d\u044b\u0439, \u0412\u044b \u0438\u0434\u0435\u0442\u0435, \u0438 \u0412\u044b \u0441\u0430\u043c\u0438!", 5);
	}

	static {
		// Runs after halfCell's initialiser in textual order, so cellScale is 1/10.
		cellScale = 1.0F / (float) (halfCell << 1);
	}
}
