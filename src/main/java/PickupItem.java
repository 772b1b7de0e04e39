/*
 * Places a collectible on the map, draws it as a 12×12 frame from a sprite sheet with a sparkle
 * effect, and once the hero overlaps it marks it finished and sets one flag in
 * GameCanvas.collectedItems for the current world. The frame index chooses both the picture and
 * which flag is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//可拾取的物品
public final class PickupItem extends Sprite2 {

	/**
	 * 子画面精灵引用
	 */
	private Image image;
	public int frame;
	public Sprite sparkle;
	public PickupItem(int row, int col, int frame, Image image, Sprite effects) {

		// 开始时尚未拾取
		finished = false;
		// 设置帧索引
		this.frame = frame;
		// 存储的精灵图像
		this.image = image;
		// 设置物品的大小
		size = new byte[] { 6, 6 };
		// 设置物品的中心点在地图上
		posX = (col * GameCanvas.tileWidth) + (GameCanvas.tileWidth - size[0]) / 2 + size[0] / 2;
		// Centres the 6-pixel item horizontally in column col. Vertically, with a 16-pixel tile,
		// posY becomes row * 16 - 8, the centre of the tile above row.
		posY = row * GameCanvas.tileHeight - size[1] - (GameCanvas.tileHeight - size[1]) / 2 + size[1] / 2;
		
			// 复制特殊效果
			sparkle = effects.copy();
			// 如果上面有一块，启动效果
			if (GameCanvas.tileMap.isTileSet(row - 1, col, GameCanvas.solidLayer)) {
				// A solid tile at row - 1 hides the sparkle.
				sparkle.shown = false;
			}
	}

	/**
	 * Subtracting size from the centre puts the 12×12 frame centred on posX/posY, offset by the
	 * camera.
	 */
	public void draw(Graphics g) {
		// 绘制物品图像
		GameCanvas.drawImageRegion(image, frameTable[frame][0], frameTable[frame][1], 12, 12, posX - size[0] - GameCanvas.cameraX, posY - size[1] - GameCanvas.cameraY, 0);
		// 绘制特殊效果，如果是有闪亮的粒子
		sparkle.renderParts(GameCanvas.cameraX, GameCanvas.cameraY);
	}

	public void update() {
		// 游戏暂停时不更新
		if(GameCanvas.paused) return;
		// 随机闪烁特效
		sparkle.drawSequenceAt(posX, posY, GameCanvas.random.nextInt() % 2 == 0 ? 43 : 44, true);
		// 与英雄碰撞时收集物品
		if (overlaps(GameCanvas.hero)) {
			// Frames 4–8 set flags 2, 3, 0, 1 and 4; any other frame is removed without setting a
			// flag.
			finished = true;
			// 代收物品
			switch (frame) {
				case 6:
				GameCanvas.collectedItems[GameCanvas.worldIndex][0] = 1;
				break;
				case 7:
				GameCanvas.collectedItems[GameCanvas.worldIndex][1] = 1;
				break;
				case 4:
				GameCanvas.collectedItems[GameCanvas.worldIndex][2] = 1;
				break;
				case 5:
				GameCanvas.collectedItems[GameCanvas.worldIndex][3] = 1;
				break;
				case 8:
				GameCanvas.collectedItems[GameCanvas.worldIndex][4] = 1;
				break;
			}
		}
	}

	/**
	 * Frame origins on the sheet, in pixels, indexed by frame.
	 */
	public int[][] frameTable = new int[][] {
			{ 0, 0 },
			{ 12, 0 },
			{ 24, 0 },
			{ 48, 0 },
			{ 0, 12 },
			{ 12, 12 },
			{ 24, 12 },
			{ 36, 12 },
			{ 48, 12 },
	};
}
