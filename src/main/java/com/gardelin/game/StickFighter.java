/*
 * An enemy Creature that carries a stick model and hits the player only when the stick tip reaches
 * them. onUpdate loads the stick and hangs it on a group found by an id set in the constructor.
 * computeTipPosition then carries the point (0, 0, speedFactor) through the transform between this
 * node and that group, and canAttackTarget tests that point against the player during part of the
 * attack track. typeCode picks the behaviour: types 0 and 2 chase and scan at different ranges,
 * while type 1 does neither. applyLevelStats sets the scale and the stick reach from the spawner
 * level.
 */
package com.gardelin.game;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transformable;

import com.gardelin.engine.Component;
import com.gardelin.engine.SceneNode;
import com.gardelin.engine.Walker;
import com.gardelin.scene.GameScreen;

// 持棍的敌人
public final class StickFighter extends Creature
{
	/**
	 * Both arrays are indexed by spawner.level, so only levels 0..5 are valid. poseHeights gives
	 * the uniform scale, and poseWidths gives the reach stored in speedFactor.
	 */
	private static float[] poseHeights = { 1.2f, 1.7f, 1.4f, 1.5f, 1.6f, 1.1f };
    private static float[] poseWidths = { 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f };
    private Component stick;
    
    public StickFighter() 
    {
        // 第1步：状态、挂载棍棒的节点ID
        this.state = 1;
        // Used by onUpdate as the user id passed to find for the group that holds the stick.
        this.deathCount = -1621889536;
        
        // 第2步：角色类别
        this.flagBits |= 0x1800000L;
        
        // 第3步：预缓存
        this.strikePoint = new float[4];
        // strikePoint has four entries because Transform.transform works on x, y, z, w vectors.
        this.homePos = new float[3];
        
        // 第4步：指标参数
        this.idleTarget = 0;
        this.attackTarget = 5;
        // fleeTarget starts at 3, and beginFlee alternates it with 4 for types other than 2.
        this.fleeTarget = 3;
        this.retreatTarget = 1;
        this.hideTarget = 2;
    }
    
    // 共享模型放大3倍
    public final void computeTargetPoint() {
        ((Transformable)this.particleMesh).setScale(3.0f, 3.0f, 3.0f);
    }
    
	// 停止运动
	public final void postLoad() {
		this.flags = 0;
		this.clearRenderFlags();
		
		// 记录当前位置
		((Transformable)this).getTranslation(this.homePos);
	}
    
	public final void applyLevelStats() {
        super.applyLevelStats();

        // Type 2 puts attackTarget back to 5 after the parent has applied its stats.
        if (this.typeCode == 2) {
            this.attackTarget = 5;
        }
        
        // 按姿态编号设置缩放与棍端距离
        if (this.spawner != null) {
                // For example, spawner level 1 scales the model by 1.7 on each axis and sets the
                // reach to 5.0.
                final int index = this.spawner.level;
                final float n = StickFighter.poseHeights[index];
                ((Transformable)this).setScale(n, n, n);
                this.speedFactor = StickFighter.poseWidths[index];
        }
    }
	
	// 攻击是否击中（角度、距离、棍端位置）
	public final boolean canAttackTarget(final GameScreen gameScreen, final Player2 marsStage2, final int sector, final float distance) {

        // Track 5 never hits. Otherwise the parent check must pass, the sector must share a bit
        // with the mask, and behaviour time must lie in 320..480. The reach is then 40 for type 2
        // and 25 for other types, and the tip must be within 5 of the player; a type 0 fighter at
        // distance 30 misses even at the right time.
        if (this.behavior.trackId == 5) return false;
        boolean checkStrikeHit = super.canAttackTarget(gameScreen, marsStage2, sector, distance);
        if (!checkStrikeHit)
            return false;

        if ((sector & 0xC07) == 0 || 320 > this.behavior.time || this.behavior.time > 480) return false;
        
        if (this.typeCode == 2) {
                if (distance <= 40.0f) {
                        this.computeTipPosition();
                        if (((Creature)this).isWithin(marsStage2, this.strikePoint, 5.0f)) {
                                return true;
                        }
                } 
        }
        else if (distance <= 25.0f) {
            this.computeTipPosition();
            if (((Creature)this).isWithin(marsStage2, this.strikePoint, 5.0f)) {
                return true;
            }
        }
        return false;
    }
	
	// 计算棍端在世界中的位置
	private void computeTipPosition() {
		((SceneNode)this).computeTransformTo(this.billboardGroup, SceneNode.compositeScratch);
        this.strikePoint[0] = 0.0f;
        this.strikePoint[1] = 0.0f;
        this.strikePoint[2] = this.speedFactor;
        // A w of 1 makes the point transform as a position, so translation is applied as well as
        // rotation.
        this.strikePoint[3] = 1.0f;
        SceneNode.compositeScratch.transform(this.strikePoint);
	}
	
	// 加载棍棒
	public final void onUpdate(final GameScreen gameScreen) {
		// The stick is offset and tilted in its own frame before it is added to the group; if the
		// group is not found, it is loaded but never attached.
		this.stick = (Component)SceneNode.loadNode(gameScreen, "/entities/stick.sia");
		if (this.stick != null) {
			((Transformable)this.stick).setTranslation(-1.168f, 0.024f, 0.928f);
			((Transformable)this.stick).postRotate(-11.071f, 1.0f, 0.0f, 0.0f);
                this.billboardGroup = (Group)((Object3D)this).find(this.deathCount);
                if (this.billboardGroup != null) {
                        this.billboardGroup.addChild(this.stick);
                }
		}
		super.onUpdate(gameScreen);
	}
	
	public final void beginFlee(final Player2 marsStage) {
		// Types other than 2 alternate fleeTarget between 3 and 4 and queue it as the next
		// behaviour with action state 8.
		if (this.typeCode != 2) {
			if (this.fleeTarget == 3) {
				this.fleeTarget = 4;
			} else {
				this.fleeTarget = 3;
			}
			((SceneNode)this).pendingBehaviorIndex = this.fleeTarget;
			this.actionState = 8;
		}
		// The creature only starts fleeing, with an effect 10 units above it, when stats count
		// is not positive.
		if (this.stats.count <= 0) {
			((Creature)this).computeRelation(marsStage);
			GameScreen.instance.sprites.renderer.burst(((SceneNode)this).position[0], ((SceneNode)this).position[1] + 10.0f, ((SceneNode)this).position[2]);
		}
	}
	
	public final void onFleeTick() {
		// When the behaviour reports result 2 the fighter starts wandering with a delay of 100;
		// otherwise it keeps moving along the saved reverse heading at speed 0.5.
		if (((SceneNode)this).behaviorResult == 2) {
			((Creature)this).beginWander();
			this.actionDelay = 100;
		} else {
			((Walker)this).saveReverseHeading();
			((Walker)this).moving = true;
			((Walker)this).speed = 0.5f;
		}
    }
	
	// 开始攻击
	public final void beginAttack(final GameScreen gameScreen, final Player2 marsStage2) {
		super.beginAttack(gameScreen, marsStage2);
	}
	
    // 按距离与角度决定是否移动
	public final void resetTiming() {
		((Walker)this).saveTargetHeading();
		
		// For type 2 both branches stop the fighter. Other types stop within 15 and walk at 0.3
		// only while behaviour time is 160..480; for example, a type 0 fighter at 20 units with
		// time 200 moves.
		if (this.typeCode == 2) {
			if (this.offsetDist <= 35.0f) {
				((Walker)this).moving = false;
				((Walker)this).speed = 0.0f;
			} else {
				((Walker)this).moving = false;
				((Walker)this).speed = 0.0f;
			}
		} 
		else if (this.offsetDist <= 15.0f) {
			((Walker)this).moving = false;
			((Walker)this).speed = 0.0f;
		}
		// 角度在160~480之间：移动
		else if (160 <= this.behavior.time && this.behavior.time <= 480) {
			((Walker)this).moving = true;
			((Walker)this).speed = 0.3f;
		} 
		else {
			((Walker)this).moving = false;
			((Walker)this).speed = 0.0f;
		}
	}
	
	public final void onAttackTick(final GameScreen gameScreen, final Player2 marsStage2) {
		
		// Result 2 ends the attack: on track 5 behaviour 6 is queued, otherwise the fighter
		// wanders. While the attack runs, each tick increments the player's frameCounter, and a
		// hit stamps the player with turnCounter before calling its onEvent.
		if (((SceneNode)this).behaviorResult == 2) {

			if (this.behavior.trackId == 5) {
				((SceneNode)this).pendingBehaviorIndex = 6;
			} 
			else {
				((Creature)this).beginWander();
			}

		} 
		else {
			++marsStage2.frameCounter;
			
			// 击中时通知对方
			if (this.canAttackTarget(gameScreen, marsStage2, ((Creature)marsStage2).sectorBitTo(this), ((Creature)marsStage2).offsetDist)) {
				((Creature)marsStage2).visitStamp = this.turnCounter;
				marsStage2.onEvent(this);
			}

			this.resetTiming();
		}
    }
    
	// 攻击帧
	public final void onApproachTick(final GameScreen gameScreen, final Player2 marsStage2) {
        // Type 0 chases with the figures 28, 32, 15 and 0.8, and type 2 with 38, 43, 20 and 1.5;
        // type 1 and any other value do nothing.
        switch (this.typeCode) {
	        case 0: {
	            ((Creature)this).stepChase(gameScreen, marsStage2, 28.0f, 32.0f, 15.0f, 0.8f);
	            break;
	        }
	        
	        case 1: {
	            break;
	        }
	        
	        case 2: {
	            ((Creature)this).stepChase(gameScreen, marsStage2, 38.0f, 43.0f, 20.0f, 1.5f);
	            break;
	        }
        }
    }
    
	// 闲暇帧
	public final void onIdleTick(final GameScreen gameScreen, final Player2 marsStage2) {
		
        // Idle ticks use the same figures as onApproachTick, but type 0 scans for an attack and
        // type 2 considers one.
        switch (this.typeCode) {
	        case 0: {
	            ((Creature)this).scanAttack(gameScreen, marsStage2, 28.0f, 32.0f, 15.0f);
	            break;
	        }
	        case 1: {
	            break;
	        }
	        case 2: {
	            ((Creature)this).considerAttack(gameScreen, marsStage2, 38.0f, 43.0f, 20.0f, 1.5f);
	            break;
	        }
        }
    }
}
