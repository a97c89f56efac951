/**
 * All instances share one static sprite, so the action is set on it before every draw.
 */
public class SpriteAnimation {
	public static Animation2 sprite=null;
	public short eventIndex;
	public short posX;
	public short posY;
	public short imageFileId;
	public short spriteFileId;
	public short lastAction=-1;
	public byte action;
	public byte mirrored;// 是否镜像
	public short loopsLeft=-1;
	public int frameIndex;
	public boolean active;
	
	public void draw(boolean screenSpace){
		if (active) {
			sprite.setAction(action);
			// An action change restarts the animation at frame 0.
			if (lastAction!=action) {
				lastAction=action;
				frameIndex=0;
			}
			if (!screenSpace) {
				if (mirrored==1) {
					GameScreen.drawAnimation(sprite, (posX-Tank.scrollX)+12, (posY-Tank.scrollY)+12, frameIndex,true);
				}else{
					GameScreen.drawAnimation(sprite, (posX-Tank.scrollX)+12, (posY-Tank.scrollY)+12, frameIndex,false);
				}
			}else {
				if (mirrored==1) {
					GameScreen.drawAnimation(sprite, posX, posY, frameIndex,true);
				}else {
					GameScreen.drawAnimation(sprite, posX, posY, frameIndex,false);
				}
			}
			// loopsLeft counts down once per completed loop while positive. The default of -1
			// never changes.
			if ((loopsLeft>0)&&(frameIndex==sprite.frameCount()-1)) {
				--loopsLeft;
			}
			frameIndex=(frameIndex+1)%sprite.frameCount();
		}
	}
}
