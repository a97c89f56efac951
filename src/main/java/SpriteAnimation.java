/**
 * All instances share one static sprite, so the direction is set on it before every draw.
 */
public class SpriteAnimation {
	public static Animation2 sprite=null;
	public short left;
	public short posX;
	public short posY;
	public short originX;
	public short originY;
	public short lastDirection=-1;
	public byte direction;
	public byte mirrored;// 是否镜像
	public short loopsLeft=-1;
	public int frameIndex;
	public boolean active;
	
	public void draw(boolean screenSpace){
		if (active) {
			sprite.setAction(direction);
			// A direction change restarts the animation at frame 0.
			if (lastDirection!=direction) {
				lastDirection=direction;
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
