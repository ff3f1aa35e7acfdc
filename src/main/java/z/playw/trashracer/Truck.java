package z.playw.trashracer;

import javax.microedition.lcdui.Graphics;

/**
 * The player's garbage truck: its driving on the surface under it, crashes, damage, load and power-ups.
 * Position in 16.16 fixed point world pixels; heading in degrees, 0 up, clockwise, in angleStep steps.
 */
public final class Truck {
    public static final int angleStep = 15;
    /** For 12 headings 30 degrees apart: left, top, right, bottom of the truck around its centre. */
    public final int[] hitBoxes = {-10, -18, 10, 18, -17, -20, 17, 20, -20, -17, 20, 17, -18, -10, 18, 10,
            -20, -17, 20, 17, -17, -20, 17, 20, -10, -18, 10, 18, -17, -20, 17, 20, -20, -17, 20, 17,
            -18, -10, 18, 10, -20, -17, 20, 17, -17, -20, 17, 20};
    public final int[] position = new int[2];
    /** The turn under way: amount times direction, 0 when none. */
    public int turning;

    private static final int MAX_HEALTH = 1000;
    private static final int CRASH_TICKS = 12;
    private static final int IMMUNE_TICKS = 25;
    private static final int POWER_UP_TICKS = 250;
    private static final int TURN_PACE = 240;
    private static final int ICON_TICKS = 10;

    private static Truck instance;
    private static final int[] params = {16, 1, 1, 1, 32};
    private static int health;
    private static int load;
    private static final int[] powerUpTimers = new int[4];
    private static int crashTimer;
    private static int immuneTimer;
    private static int gateTimer;
    private static int iconType = -1;
    private static int iconTimer;
    private static int iconX;
    private static int iconY;
    private int state;
    private int speed;
    private int angle;
    private int turnPace;

    public static Truck getInstance() {
        if (instance == null) {
            instance = new Truck();
        }
        return instance;
    }

    /** A level's start, in pixels and degrees: full health, empty, no power-up, standing. */
    public void place(int x, int y, int angle, int speed) {
        position[0] = x << 16;
        position[1] = y << 16;
        this.angle = angle;
        this.speed = speed;
        state = 0;
        turning = 0;
        health = MAX_HEALTH;
        load = 0;
        for (int i = 0; i < powerUpTimers.length; i++) {
            powerUpTimers[i] = 0;
        }
        crashTimer = 0;
        immuneTimer = 0;
        gateTimer = 0;
        iconTimer = 0;
    }

    /** 0 stands, 1 rolls, 2 brakes, 3 reverses, 4 accelerates, 5 crashes; a crash runs its course first. */
    public void setState(int state) {
        if (this.state != 5) {
            this.state = state;
        }
    }

    public int getState() {
        return state;
    }

    public void setTurn(int amount, int direction) {
        turning = amount * direction;
        turnPace = 0;
    }

    /** The surface under the truck: 0 top speed, 1 slowing when rolling, 2 when braking, 3 acceleration, 4 grip. */
    public static void setParam(int index, int value) {
        params[index] = value;
    }

    /** One 80 ms tick. */
    public void update() {
        int top = params[0] * 24;
        switch (state) {
            case 0:
                speed = 0;
                break;
            case 1:
                speed = towards(speed, 0, params[1] * 8);
                break;
            case 2:
                speed = towards(speed, 0, params[2] * 32);
                break;
            case 3:
                speed = towards(speed, -top / 3, params[3] * 32);
                break;
            case 4:
                speed = towards(speed, top, speed < top ? params[3] * 16 : 16);
                break;
            case 5:
                speed = towards(speed, 0, 48);
                crashTimer--;
                if (crashTimer <= 0) {
                    state = 1;
                }
                break;
            default:
                break;
        }
        if (speed > top) {
            speed = towards(speed, top, 16);
        }
        if (turning != 0 && speed != 0) {
            turnPace += params[4] * Math.abs(turning);
            while (turnPace >= TURN_PACE) {
                turnPace -= TURN_PACE;
                angle = (angle + 360 + (turning > 0 ? angleStep : -angleStep)) % 360;
            }
        }
        position[0] = (int) (position[0] + (speed * TrashRacerCanvas.sin(angle) << 11 >> TrashRacerCanvas.fixedShift));
        position[1] = (int) (position[1] + (speed * -TrashRacerCanvas.cos(angle) << 11 >> TrashRacerCanvas.fixedShift));
        if (immuneTimer > 0 && state != 5) {
            immuneTimer--;
        }
        for (int i = 0; i < powerUpTimers.length; i++) {
            if (powerUpTimers[i] > 0) {
                powerUpTimers[i]--;
            }
        }
        if (gateTimer > 0) {
            gateTimer--;
        }
        if (iconTimer > 0) {
            iconTimer--;
        }
    }

    private static int towards(int value, int target, int step) {
        return value < target ? Math.min(target, value + step) : Math.max(target, value - step);
    }

    public int getSpeed() {
        return speed;
    }

    public int getAngle() {
        return angle;
    }

    /** The heading drawn: the nearest of truck.ajo's 30 degree frames. */
    public int getDisplayAngle() {
        return (angle + angleStep) / (angleStep * 2) * (angleStep * 2) % 360;
    }

    /** The index of the drawn heading, 0-11: the frame, the hit box and the probes that go with it. */
    private int heading() {
        return getDisplayAngle() / (angleStep * 2);
    }

    public static int getHealth() {
        return health;
    }

    public static void addHealth(int delta) {
        health = Math.max(0, Math.min(MAX_HEALTH, health + delta));
    }

    public static int getLoad() {
        return load;
    }

    public static void addLoad(int units) {
        load += units;
    }

    public static void clearLoad() {
        load = 0;
    }

    /** Kind 1: the probe (Mid.probeOffsets) hit a wall or a car, the truck is pushed back from it; 2: a gate passed. */
    public void bump(int kind, int probe) {
        if (kind == 1) {
            int offset = heading() * 16 + (probe << 1);
            position[0] -= Mid.probeOffsets[offset] << 14;
            position[1] -= Mid.probeOffsets[offset + 1] << 14;
        } else if (kind == 2) {
            gateTimer = ICON_TICKS;
        }
    }

    public void halt() {
        speed = 0;
    }

    public static void startCrash() {
        getInstance().state = 5;
        crashTimer = CRASH_TICKS;
        immuneTimer = IMMUNE_TICKS;
    }

    /** A car can't hurt the truck behind a shield or just after a crash. */
    public static boolean isImmune() {
        return powerUpTimers[2] > 0 || immuneTimer > 0;
    }

    /** A wall can hurt the truck unless it is crashing already. */
    public boolean canTakeDamage() {
        return state != 5;
    }

    public static boolean hasPowerUp(int type) {
        return powerUpTimers[type] > 0;
    }

    /** Power-ups 0-3 last a while, 4 repairs the truck; the icon flies from where it was taken to the HUD. */
    public void activatePowerUp(int type, int screenX, int screenY) {
        if (type < powerUpTimers.length) {
            powerUpTimers[type] = POWER_UP_TICKS;
        } else {
            health = MAX_HEALTH;
        }
        iconType = type;
        iconTimer = ICON_TICKS;
        iconX = screenX;
        iconY = screenY;
    }

    private int screenX() {
        return position[0] - TrashRacerCanvas.cameraPos[0] >> 16;
    }

    private int screenY() {
        return position[1] - TrashRacerCanvas.cameraPos[1] >> 16;
    }

    public void draw(Graphics g) {
        if (immuneTimer % 2 == 1 && state != 5) {
            return;
        }
        int frame = heading();
        int transform = 0;
        if (frame > 6) {
            frame = 12 - frame;
            transform = 2;
        }
        TrashRacerCanvas.truckSprite.drawAnimation(g, frame, TrashRacerCanvas.gameTime, screenX(), screenY(), transform, true);
    }

    public void drawWreck(Graphics g) {
        TrashRacerCanvas.explosionSprite.drawAnimation(g, 0, TrashRacerCanvas.gameTime, screenX(), screenY(), 0, false);
    }

    /** The crash, the gate passed and the power-ups, over the HUD. */
    public static void drawOverlay(Graphics g) {
        Truck truck = getInstance();
        if (truck.state == 5) {
            TrashRacerCanvas.crashSprite.drawAnimation(g, 0, TrashRacerCanvas.gameTime, truck.screenX(), truck.screenY(), 0, true);
        }
        if (gateTimer > 0) {
            g.setColor(0x00FF00);
            g.drawRect(0, 0, 239, 319);
            g.drawRect(1, 1, 237, 317);
        }
        int x = 228;
        for (int i = 0; i < powerUpTimers.length; i++) {
            if (powerUpTimers[i] > 25 || powerUpTimers[i] % 2 == 1) {
                TrashRacerCanvas.powerUpSprite.drawFrameCentered(g, 2 + i, x, 50, 0);
                x -= 20;
            }
        }
        if (iconTimer > 0) {
            int flownX = 228 + (iconX - 228) * iconTimer / ICON_TICKS;
            int flownY = 50 + (iconY - 50) * iconTimer / ICON_TICKS;
            TrashRacerCanvas.powerUpSprite.drawFrameCentered(g, 2 + iconType, flownX, flownY, 0);
        }
    }
}
