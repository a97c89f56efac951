/*
 * Acts as an in-between screen that loads the next scene's resources one step per frame while
 * drawing a progress bar. A load call records the outgoing and target scenes, releases the
 * outgoing one, loads loading images 0 and 1, and makes itself Random.currentScene with stepCount
 * at zero. Each update then runs loadStep, which advances stepCount and does that step's work
 * according to the target's mode. Once loadStep reports no work left, enterTargetScene initialises
 * the target, makes it current and picks its music. Images and animations go into shared static
 * caches and are built only where still null, so later switches reuse them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class LoadingScene extends GameScreen{
	/**
	 * Released when the switch starts; loadSceneWithMode also reads its mode to decide which map
	 * images to drop or rebuild.
	 */
	GameScreen fromScene;
	/**
	 * Its mode selects the step list in loadStep and the progress scale in drawLoadingScreen;
	 * every load method sets it to a non-null scene before any step runs.
	 */
	GameScreen toScene;
	/**
	 * Number of steps done for the current switch; loadStep advances it first, so the first step
	 * is 1.
	 */
	public int stepCount;
	public LoadingScene() {
		// Mode 3 marks the loading screen itself; the step lists are keyed on target modes 0
		// (map), 1 (title) and 2 (battle).
		mode = 3;
	}
	public void init(Random canvas){
		// Only keeps the engine reference, which loadStep and drawLoadingScreen read for the
		// battle background, title background and animation tick.
		engine=canvas;
	}
	/**
	 * Plain switch that hands off to loadSceneQuiet, so no state is set on the target and no map
	 * images are reworked.
	 */
	public boolean loadScene(GameScreen from,GameScreen to){
		return loadSceneQuiet(from, to, true);
	}
	/**
	 * Returns false and keeps the current scene when to is null. Otherwise this becomes the
	 * current scene with progress reset, so update starts stepping on the next frame.
	 */
	public boolean loadSceneWithMode(GameScreen from,GameScreen to,byte targetState){
		if (to==null) {
			return false;
		}else{
			fromScene=from;
			toScene=to;
		}
		// Stored on the target before enterTargetScene calls its init.
		toScene.state=targetState;
		if (fromScene!=null) {
			// The outgoing scene is released before its mode is used to decide which map images to
			// drop or rebuild.
			fromScene.release();
			// Going from a map scene to the title scene drops each map image but keeps the array.
			if (fromScene.mode==0&&toScene.mode==1) {
				for (int i = 0; i < Animation.mapImages.length; i++) {
					Animation.mapImages[i]=null;
				}
			}
			// Leaving a battle for a map or battle scene rebuilds map and tile images from the
			// current map's file, since a battle step cleared them. The file is read as byte, byte
			// and short (skipped), a short image count with that many image ids, then a short
			// region count and, per region, a byte length and that many shorts.
			if (fromScene.mode==2&&toScene.mode!=1) {
				DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/map/"+EventScene.mapRenderer.mapId+".ff"));
				try {
					dis.readByte();
					dis.readByte();
					dis.readShort();
					short imgSize=dis.readShort();
					Animation.mapImages=null;
					Animation.mapImages=new Image[imgSize];
					for (int i = 0; i < imgSize; i++) {
						short imageID=dis.readShort();
						Animation.mapImages[i]=loadImage("/mapImg/"+imageID+".png");
					}
					short regionSize=dis.readShort();
					Animation.tileImages=null;
					Animation.tileImages=new Image[regionSize];
					for (int i = 0; i < regionSize; i++) {
						// regionLength shorts follow and are skipped. A transform is taken from
						// regions[i][5] only when there are at least six.
						byte regionLength=dis.readByte();
						for (int j = 0; j < regionLength; j++) {
							dis.readShort();
						}
						// Only regions cut from the tileset image get their own image, sized
						// regions[i][3] by regions[i][4] and copied from (regions[i][1],
						// regions[i][2]). For example, a region {tileset, 32, 16, 16, 16} becomes
						// a 16 by 16 image taken at (32, 16). All other entries stay null.
						if (Animation.regions[i][0]==MapData.tilesetIndex) {
							Animation.tileImages[i]=Image.createImage(Animation.regions[i][3], Animation.regions[i][4]);
							Graphics g=Animation.tileImages[i].getGraphics();
							g.drawRegion(Animation.mapImages[Animation.regions[i][0]], Animation.regions[i][1],  Animation.regions[i][2], Animation.regions[i][3], Animation.regions[i][4], regionLength<6?Sprite.TRANS_NONE:Animation.regions[i][5], 0, 0, 0);
						}
					}
					// Dropped only after the loop, since every drawRegion above reads it; the cut
					// copies in tileImages remain.
					Animation.mapImages[MapData.tilesetIndex]=null;
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Loading images 0 and 1 are used by drawLoadingScreen and are cleared in update when
		// loading ends.
		int[] imageIds={0,1};
		loadImages(loadingImages, imageIds, "loading");
		Random.currentScene=this;
		// Reset so that loadStep starts at step 1 for this switch.
		stepCount=0;
		return true;
	}
	/**
	 * Same switch as loadSceneWithMode, but it sets no state on the target and leaves the map
	 * images alone.
	 */
	public boolean loadSceneQuiet(GameScreen from,GameScreen to,boolean state){
		if (to==null) {
			return false;
		}else{
			fromScene=from;
			toScene=to;
		}
		if (fromScene!=null) {
			fromScene.release();
		}
		int[] imageIds={0,1};
		loadImages(loadingImages, imageIds, "loading");
		Random.currentScene=this;
		stepCount=0;
		return true;
	}
	/**
	 * Does one step per call and returns true, or returns false when the target's mode has no step
	 * for the new stepCount, which ends loading. Map targets run up to six steps, battle targets
	 * four plus one for the background, and title targets two. Any other mode ends at once.
	 */
	private boolean loadStep(){
		stepCount++;
		if (toScene.mode==0) {
			if (stepCount==1) {
				// Entry 0 always qualifies, so with no Tank.animation it is built from
				// party[0].mapSpriteId and later members keep it. Every party entry must be
				// non-null, because onMap is read before the index test.
				for (int i = 0; i < party.length; i++) {
					if (party[i].onMap||i==0) {
						if (i==2&&Tank.animation==null) {
							Tank.animation=new Animation2("/npcSpx/18.sprite", loadImage("/npcSpx/18.png"));
							return true;
						}
						if (Tank.animation==null) {
							Tank.animation=new Animation2("/npcSpx/"+party[i].mapSpriteId+".sprite", loadImage("/npcSpx/"+party[i].mapSpriteId+".png"));
							
						}
					}
				}
				return true;
			}
			if (stepCount==2) {
				EventScene.mapRenderer.initBuffer();
				Unit.sprite=new Animation2("/effect/140.sprite", loadImage("/effect/140.png"));
				return true;
			}
			// If mapData is null here, no later condition matches either, and loading ends after
			// step 2.
			if (stepCount==3&&EventScene.mapRenderer.mapData!=null) {
				if (EventScene.mapRenderer.mapData.spriteNpcs!=null) {
					// Skips the last two entries. Animations are keyed by spriteSlot, so NPCs that
					// share a slot use whichever was loaded first; the sprite file comes from
					// npcSpriteId and the image from npcImageId.
					for (int i = 0; i < EventScene.mapRenderer.mapData.spriteNpcs.length-2; i++) {
						if (Enemy.animations[EventScene.mapRenderer.mapData.spriteNpcs[i].spriteSlot]==null) {
							Enemy.animations[EventScene.mapRenderer.mapData.spriteNpcs[i].spriteSlot]=new Animation2("/npcSpx/"+EventScene.mapRenderer.mapData.spriteNpcs[i].npcSpriteId+".sprite", loadImage("/npcSpx/"+EventScene.mapRenderer.mapData.spriteNpcs[i].npcImageId+".png"));
						}
					}
				}
				return true;
			}
			if (stepCount==4&&EventScene.mapRenderer.mapData!=null) {
				if (EventScene.mapRenderer.mapData.stillObjects!=null) {
					for (int i = 0; i < EventScene.mapRenderer.mapData.stillObjects.length; i++) {
						// Still objects use their spriteSlot as both the cache index and the image
						// file number.
						if (Enemy.images[EventScene.mapRenderer.mapData.stillObjects[i].spriteSlot]==null) {
							Enemy.images[EventScene.mapRenderer.mapData.stillObjects[i].spriteSlot]=loadImage("/stopNpc/"+EventScene.mapRenderer.mapData.stillObjects[i].spriteSlot+".png");
						}
					}
				}
				return true;
			}
			if (stepCount==5) {
				int[] imageIds={0};
				loadImages(menuImages, imageIds, "out");
				// mapData is read without a null test; this step is reached only if mapData was
				// non-null at step 4.
				if (EventScene.mapRenderer.mapData.spriteNpcs!=null) {
					// Two slots counted back from the end by GameConfigData.maxPartySize. Each
					// fills one fixed animation slot when present.
					if (EventScene.mapRenderer.mapData.spriteNpcs[EventScene.mapRenderer.mapData.spriteNpcs.length-(GameConfigData.maxPartySize-1)]!=null) {
						if (Enemy.animations[1]==null) {
							Enemy.animations[1]=new Animation2("/npcSpx/1.sprite", EventScene.loadImage("/npcSpx/1.png"));
						}
					}
					if (EventScene.mapRenderer.mapData.spriteNpcs[EventScene.mapRenderer.mapData.spriteNpcs.length-(GameConfigData.maxPartySize-2)]!=null) {
						if (Enemy.animations[2]==null) {
							Enemy.animations[2]=new Animation2("/npcSpx/18.sprite", EventScene.loadImage("/npcSpx/18.png"));
						}
					}
				}
				return true;
			}
			if (stepCount==6&&EventScene.mapRenderer.mapData!=null) {
				// Step 6 fills any missing door frame, named by its index; the call after it finds
				// no step 7 and ends loading.
				for (int i = 0; i < Enemy.doorFrames.length; i++) {
					if (Enemy.doorFrames[i]==null) {
						Enemy.doorFrames[i]=loadImage("/doorNpc/"+i+".png");
					}
				}
				return true;
			}
		}else if (toScene.mode==2) {
			if (stepCount==1) {
				// Map images are dropped for the battle; loadSceneWithMode rebuilds them when the
				// battle is left for a non-title scene.
				if (Animation.mapImages!=null) {
					for (int i = 0; i < Animation.mapImages.length; i++) {
						Animation.mapImages[i]=null;
					}
				}
				return true;
			}
			if (stepCount==2) {
				loadBattleSprites();
				return true;
			}
			if (stepCount==3) {
				// Battle images 0 to 7, and the UI images in the next step, are loaded only where
				// missing, so they stay cached between battles.
				int [] imageIds={0,1,2,3,4,5,6,7};
				for (int i = 0; i < imageIds.length; i++) {
					if (battleImages[imageIds[i]]==null) {
						battleImages[imageIds[i]]=loadImage("/battel/"+imageIds[i]+".png");
					}
				}
				return true;
			}
			if (stepCount==4) {
				int [] imageIds={0,1,5,7,11,19};
				for (int i = 0; i < imageIds.length; i++) {
					if (uiImages[imageIds[i]]==null) {
						uiImages[imageIds[i]]=loadImage("/normalUI/"+imageIds[i]+".png");
					}
				}
				return true;
			}
			// From step 5 on, the map id picks a background. The first call that finds none loads
			// it and returns true; the next call finds it set and ends loading. For example, map 9
			// loads /battelBg/1.png at step 5, and step 6 returns false. Ids not listed, such as
			// 2, 3 or 12, use 4.png. If a background is already set at step 5, loading ends after
			// step 4.
			switch (EventScene.mapRenderer.mapId) {
			case 1:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if (engine.gameScene.background==null) {
					engine.gameScene.background=loadImage("/battelBg/0.png");
					return true;
				}
				break;
			case 9:
			case 10:
			case 11:
				if (engine.gameScene.background==null) {
					engine.gameScene.background=loadImage("/battelBg/1.png");
					return true;
				}
				break;
			case 13:
			case 14:
			case 15:
				if (engine.gameScene.background==null) {
					engine.gameScene.background=loadImage("/battelBg/2.png");
					return true;
				}
				break;
			case 16:
			case 17:
				if (engine.gameScene.background==null) {
					engine.gameScene.background=loadImage("/battelBg/3.png");
					return true;
				}
				break;
			case 18:
			case 19:
			case 20:
				if (engine.gameScene.background==null) {
					engine.gameScene.background=loadImage("/battelBg/4.png");
					return true;
				}
				break;
			default:
				if (engine.gameScene.background==null) {
					engine.gameScene.background=loadImage("/battelBg/4.png");
					return true;
				}
				break;
			}
		}else if (toScene.mode==1) {
			if (stepCount==1) {
				// Title steps: step 1 loads the background and step 2 loads start menu images 1
				// and 5, each only if missing.
				if (engine.titleScene.backgroundImage==null) {
					engine.titleScene.backgroundImage=loadImage("/startMenu/7.png");
				}
				return true;
			}
			if (stepCount==2) {
				int [] imageIds={1,5};
				for (int i = 0; i < imageIds.length; i++) {
					if (startMenuImages[imageIds[i]]==null) {
						startMenuImages[imageIds[i]]=loadImage("/startMenu/"+imageIds[i]+".png");
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 加载战斗精灵
	 */
	public boolean loadBattleSprites() {
		// Builds a battle animation for each party slot below partySize whose member is in the
		// party, only where GameScene.partySprites holds none.
		for (int i = 0; i < partySize; i++) {
			if (party[i]!=null) {
				if (party[i].inParty) {
					if (GameScene.partySprites[i]==null) {
						GameScene.partySprites[i]=new Animation2("/npcSpx/"+party[i].battleSpriteId+".sprite", loadImage("/npcSpx/"+party[i].battleImageId+".png"));
					}
				}
			}
		}
		for (int i = 0; i < partySize; i++) {
			if (party[i]!=null && party[i].inParty) {
				party[i].action=0;
			}
		}
		// Allocated only once, so monsters must not outnumber stageCount.
		if (GameScene.monsterSprites==null) {
			GameScene.monsterSprites=new Animation2[EventScene.mapRenderer.monsterCount];
		}
		if (GameScene.monsters!=null) {
			for (int i = 0; i < GameScene.monsters.length; i++) {
				// spriteCache is keyed by image number, so monsters with the same image share one
				// animation.
				if (Monster.spriteCache[GameScene.monsters[i].battleImageId]==null) {
					Monster.spriteCache[GameScene.monsters[i].battleImageId]=new Animation2("/npcSpx/"+GameScene.monsters[i].battleSpriteId+".sprite", loadImage("/npcSpx/"+GameScene.monsters[i].battleImageId+".png"));
				}
				// Slot i of monsterSprites refers to the shared cached animation, so monsters with
				// one image animate through one object.
				GameScene.monsterSprites[i]=Monster.spriteCache[GameScene.monsters[i].battleImageId];
			}
			for (int i = 0; i < GameScene.monsters.length; i++) {
				// Restart every monster animation at its first column.
				GameScene.monsters[i].action=0;
			}
		}
		return true;
		
	}
	@Override
	public void render() {
		drawLoadingScreen();
	}
	
	public void update() {

		// Each call runs one step. When none is left, stepCount goes back to 0 and the target
		// becomes current; only then are the loading images freed.
		if (!loadStep()) {
			stepCount=0;
			enterTargetScene();
			int []imageIds={0,1};
			clearImages(loadingImages, imageIds);
		}
	}
	@Override
	public void release() {
	}
	@Override
	public void enterState(byte oldState, byte newState) {
	}
	@Override
	public void exitState(byte oldState, byte newState) {
	}
	@Override
	public void keyPressed(int keyCode) {
	}
	@Override
	public void keyReleased(int keyCode) {
	}
	private void drawLoadingScreen(){
		fillRect(0, 0, 0, 240, 320, 0);
		drawDarkFrame(0, 144, 240, 32);
		// Loading image 0 is drawn with a width that cycles with engine.tick: 36+28*(tick%6)/5
		// gives 36 at 0, 52 at 3 and 64 at 5.
		drawImageRegion(loadingImages[0], 67, 125, 36+28*((engine.tick)%6)/5, 13, 0, 0);
		// Bar outline of 180 by 5, with a 178 by 3 black inside at (31, 159) that the progress
		// fill covers.
		fillRect(0x807056, 30, 158, 180, 5, 0);
		fillRect(0, 31, 159, 178, 3, 0);
		// Percentage and fill width scale with stepCount per target mode. Map is 14% and 25 px a
		// step (84% and 150 px at step 6). Battle is 16% and 29 px (80% and 145 px at step 5).
		// Title is 25% and 44 px (50% and 88 px at step 2).
		if (toScene.mode==0) {
			drawText((14*stepCount)+"%", 0xE9C200, GameConfigData.smallFont, 140, 142-GameConfigData.fontHeight, 0);
			fillRect(0xE9C200, 31, 159, 25*stepCount, 3, 0);
		}else if (toScene.mode==2) {
			drawText((16*stepCount)+"%", 0xE9C200, GameConfigData.smallFont, 140, 142-GameConfigData.fontHeight, 0);
			fillRect(0xE9C200, 31, 159, 29*stepCount, 3, 0);
		}else if (toScene.mode==1) {
			drawText((25*stepCount)+"%", 0xE9C200, GameConfigData.smallFont, 140, 142-GameConfigData.fontHeight, 0);
			fillRect(0xE9C200, 31, 159, 44*stepCount, 3, 0);
		}
	}
	/**
	 * A track plays only when musicTrack differs from playingTrack, so the same track is not
	 * restarted across scenes.
	 */
	private void enterTargetScene(){
		// The target is initialised with the engine before it becomes current.
		if (toScene!=null) {
			toScene.init(engine);
			Random.currentScene=toScene;
		}
		
		if (soundEnabled) {
			// Reached when the scene now current has mode 3; it restarts playingTrack unless that
			// is -1.
			if (Random.currentScene.mode==3) {
				
				if (playingTrack!=-1) {
					musicTrack=playingTrack;
					playSound(musicTrack, -1);
				}	
			
			
			
			} else if (Random.currentScene.mode==2) {
				// Battles always use track 5.
				musicTrack=5;
				if (playingTrack!=musicTrack) {
					playingTrack=musicTrack;
					playSound(musicTrack, -1);
				}
			}else if (Random.currentScene.mode==0) {
				// Map scenes get their track from setMapMusic with the current map id.
				setMapMusic(EventScene.mapRenderer.mapId);
				if (playingTrack!=musicTrack) {
						playingTrack=musicTrack;
						playSound(musicTrack, -1);
					}
				
			}else if (Random.currentScene.mode==1) {
				
				// The title uses track 0.
				musicTrack=0;
				if (playingTrack!=musicTrack) {
					playingTrack=musicTrack;
					playSound(musicTrack, -1);
				}
			}
		}
	}
}
