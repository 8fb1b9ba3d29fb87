import java.io.InputStream;
import java.util.Vector;

public class Unit {

    //------------------------------------------------------------------------------------------
    // init variables
    //------------------------------------------------------------------------------------------
    private Strategy s;

    //------------------------------------------------------------------------------------------
    // unit owner side
    //------------------------------------------------------------------------------------------
    public int side;

    //------------------------------------------------------------------------------------------
    // unit kind and piece type
    //------------------------------------------------------------------------------------------
    public boolean active = true;
    public int kind;
    public int pieceType;

    //------------------------------------------------------------------------------------------
    // current facing direction (0..5)
    //------------------------------------------------------------------------------------------
    public int facing;

    //------------------------------------------------------------------------------------------
    // 1 = moves along the route tile by tile
    // 0 = ranged, stays in place and only turns towards the target
    //------------------------------------------------------------------------------------------
    public int moveMode;

    //------------------------------------------------------------------------------------------
    // the tile where the unit lives.
    //------------------------------------------------------------------------------------------
    public int tileX;
    public int tileY;

    //------------------------------------------------------------------------------------------
    // attack value range (attackMin..attackMax) and defence value range (defenceMin..defenceMax),
    // a random value from each range is used in combat
    // minMoveCost: lowest move cost over all terrains
    //------------------------------------------------------------------------------------------
    public int attackMin;
    public int attackMax;
    public int defenceMin;
    public int defenceMax;
    public int minMoveCost;

    //------------------------------------------------------------------------------------------
    // life value
    //------------------------------------------------------------------------------------------
    public int health;

    //------------------------------------------------------------------------------------------
    // health at load time
    //------------------------------------------------------------------------------------------
    public int maxHealth;

    //------------------------------------------------------------------------------------------
    // energy left this round, attacking uses all of it
    //------------------------------------------------------------------------------------------
    public int energy;

    //------------------------------------------------------------------------------------------
    // energy at the start of a round
    //------------------------------------------------------------------------------------------
    public int baseSpeed;

    public int attackRange;

    //------------------------------------------------------------------------------------------
    // row in the terrain move cost table
    //------------------------------------------------------------------------------------------
    public int moveCostRow;

    //------------------------------------------------------------------------------------------
    // row in the terrain defence table
    //------------------------------------------------------------------------------------------
    public int defenceRow;

    //------------------------------------------------------------------------------------------
    // above 0 = special piece, listed for the win conditions
    //------------------------------------------------------------------------------------------
    public int objective;

    //------------------------------------------------------------------------------------------
    // AI actions, first and fallback: action type, energy mode, up to four parameters
    //------------------------------------------------------------------------------------------
    public int[] firstAction;
    public int[] fallbackAction;

    //------------------------------------------------------------------------------------------
    // unit was killed this round
    //------------------------------------------------------------------------------------------
    public boolean killed;

    //------------------------------------------------------------------------------------------
    // screen position of the unit, and offset while moving
    //------------------------------------------------------------------------------------------
    public int pixelX;
    public int pixelY;
    public int offsetX;
    public int offsetY;

    //------------------------------------------------------------------------------------------
    // index of the unit's sprite sheet
    //------------------------------------------------------------------------------------------
    public int spriteIndex;

    //------------------------------------------------------------------------------------------
    // route being followed and movement state
    //------------------------------------------------------------------------------------------
    private int[] route;
    private int routeIndex;
    private int turnAccum;
    private int targetFacing;
    private int turnStep;
    private int nextTileX;
    private int nextTileY;
    private int segmentLength;
    private int progress;
    private int deltaX;
    private int deltaY;

    //------------------------------------------------------------------------------------------
    // enemy at the end of the route, and state flags
    //------------------------------------------------------------------------------------------
    public Unit target;
    public boolean moving;
    public boolean hit; // hit this round
    public boolean routing;

    //------------------------------------------------------------------------------------------
    // object constructor
    //------------------------------------------------------------------------------------------
    public Unit(Strategy s) {
        this.s = s;
    }


    //------------------------------------------------------------------------------------------
    // update movement and sprite position
    //-------------------------------------------------------------------------------------------
    public void update() {
        if (moving) {
            advance();
        }

        placeSprite();
    }

    //------------------------------------------------------------------------------------------
    // read unit properties from the level stream
    //------------------------------------------------------------------------------------------
    public boolean load(InputStream in) {
        // Returns false on a missing stream or a read error; cellGrid is registered only after a
        // full read.
        if (in == null) {
            return false;
        }
        try {
            // Each field is one byte read in this fixed order; a stream that ends early yields -1
            // values without an exception.
            kind = in.read();
            side = in.read();
            pieceType = in.read();
            tileX = in.read();
            tileY = in.read();
            facing = in.read();
            targetFacing = facing;
            moveMode = in.read();
            attackRange = in.read();
            baseSpeed = in.read();
            attackMin = in.read();
            attackMax = in.read();
            defenceMin = in.read();
            defenceMax = in.read();
            health = in.read();
            maxHealth = health;
            moveCostRow = in.read();
            defenceRow = in.read();
            // Above 0 marks a special piece for the win conditions.
            objective = in.read();

            // Each AI action is six bytes: type, energy mode and four parameters.
            firstAction = new int[6];
            firstAction[0] = in.read();
            firstAction[1] = in.read();
            firstAction[2] = in.read();
            firstAction[3] = in.read();
            firstAction[4] = in.read();
            firstAction[5] = in.read();

            fallbackAction = new int[6];
            fallbackAction[0] = in.read();
            fallbackAction[1] = in.read();
            fallbackAction[2] = in.read();
            fallbackAction[3] = in.read();
            fallbackAction[4] = in.read();
            fallbackAction[5] = in.read();
        } catch (Exception e) {
            return false;
        }
        // The unit map is indexed [y][x].
        s.cellGrid[tileY][tileX] = this;
        energy = baseSpeed;

        // lowest move cost of the terrains this unit can enter (bit 7 set = not enterable)
        int minCost = 100000;
        // With tileBytes of 6 it checks indices 5 down to 0.
        for (int i = s.tileBytes; --i >= 0;) {
            byte cost = s.tileAttributes[moveCostRow][i];
            // Costs with bit 7 set are skipped; if every terrain is skipped, minMoveCost stays at
            // 100000.
            if ((cost & 0x80) == 0) {
                cost &= 0x7f;
                if (cost < minCost) {
                    minCost = cost;
                }
            }
        }
        minMoveCost = minCost;
        return true;
    }

    //------------------------------------------------------------------------------------------
    // place unit on the squares on the map
    //------------------------------------------------------------------------------------------
    public void placeSprite() {
        int[] screen = {
            tileX, tileY
        };
        s.toScreen(screen);
        pixelX = screen[0] + offsetX;
        pixelY = screen[1] + offsetY;
        SpriteSheet spr = s.getSprite(spriteIndex);
        // Centers the sprite frame inside the tile.
        spr.setPosition(pixelX + (s.tileWidth - spr.frameWidth) / 2, pixelY + (s.tileHeight - spr.frameHeight) / 2);
    }

    //------------------------------------------------------------------------------------------
    // start following a route of routeLength tiles, given as x, y pairs
    //------------------------------------------------------------------------------------------
    public void setRoute(int[] route, int routeLength) {
        if (routeLength <= 0) {
            return;
        }

        // size is the number of ints in the route, two per tile; the last pair is the destination.
        int size = routeLength + routeLength;
        // Target is an enemy unit standing on the last tile, where side ^ 1 is the opposing side.
        target = s.pieceAt(route[size - 2], route[size - 1], side ^ 1);
        if (moveMode == 0) { // ranged: pay the cost of the path, keep only the last tile
            // Ranged units pay for every tile except the last one but do not walk it; only the
            // destination is kept, for turning and attacking.
            for (int i = size - 2 - 2; i >= 0; i -= 2) {
                energy -= s.tileCost(this, route[i], route[i + 1]);
            }
            this.route = new int[2];
            this.route[0] = route[size - 2];
            this.route[1] = route[size - 1];

        } else { // moving: follow the whole route
            this.route = new int[size];
            // The route is copied, so later changes to the source array do not affect the move.
            System.arraycopy(route, 0, this.route, 0, size);
        }

        routeIndex = 0;
        nextTileX = tileX;
        nextTileY = tileY;
        // segmentLength and progress of 0 make the first advance start the first segment at once.
        segmentLength = 0;
        progress = 0;
        moving = true;
    }

    //------------------------------------------------------------------------------------------
    // move the unit along its route segment by segment, turning first when the direction changes
    //------------------------------------------------------------------------------------------
    private void advance() {
        // progress is 16.16 fixed point, so a segment ends once it reaches segmentLength << 16.
        if (progress >= (segmentLength << 16)) {
            if (moveMode == 1) {
                // Only walking units change tiles; the map entry moves along with them.
                s.cellGrid[tileY][tileX] = null;
                tileX = nextTileX;
                tileY = nextTileY;
                s.cellGrid[tileY][tileX] = this;
            }

            offsetX = 0;
            offsetY = 0;
            if (routeIndex >= route.length) {
                moving = false;
                // A ranged move that ends without a target shows effect 4 on the destination tile.
                if (moveMode == 0 && target == null) {
                    s.startEffect(nextTileX, nextTileY, s.tileWidth - 16, s.tileHeight - 16, 4);
                }
                return;
            }

            nextTileX = route[routeIndex];
            nextTileY = route[routeIndex + 1];

            int[] from = {
                tileX, tileY
            };
            s.toScreen(from);
            int[] to = {
                nextTileX, nextTileY
            };
            s.toScreen(to);

            deltaX = to[0] - from[0];
            deltaY = to[1] - from[1];
            segmentLength = Strategy.isqrt((deltaX * deltaX) + (deltaY * deltaY));
            progress = 0;
            routeIndex += 2;
            // The last tile is not paid for when it holds a target, since the unit attacks it
            // instead of entering.
            if (routeIndex < route.length || target == null) {
                energy -= s.tileCost(this, nextTileX, nextTileY);
            }

            // Six facings: 0 north, then clockwise to 5 north west; a purely vertical move keeps
            // deltaX at 0.
            if (deltaX < 0) {
                if (deltaY < 0) { //moving north west
                    targetFacing = 5;
                } else {        //moving south west
                    targetFacing = 4;
                }
            } else if (deltaX == 0) {
                if (deltaY < 0) { //moving north
                    targetFacing = 0;
                } else {        //moving south
                    targetFacing = 3;
                }
            } else if (deltaX > 0) {
                if (deltaY < 0) { //moving north east
                    targetFacing = 1;
                } else {        //moving south east
                    targetFacing = 2;
                }
            }

            turnStep = 0;
            if (facing != targetFacing) {
                // Turns the shorter way; for example from facing 5 to 1, cw is 2 and ccw is 4, so
                // the turn is clockwise.
                int cw = (6 + (targetFacing - facing)) % 6;
                int ccw = (6 + (facing - targetFacing)) % 6;
                // Turns an eighth of a facing per timeScale unit, about 8 frames per facing at
                // normal speed.
                turnStep = s.timeScale / 8;
                if (ccw < cw) {
                    turnStep = -turnStep;
                }

                // The turn accumulates in 16.16 fixed point starting from the current facing.
                turnAccum = facing << 16;
            }
        }

        if (facing != targetFacing) {
            turnAccum += turnStep;
            // Adding 6 keeps the result in 0..5 when a counter-clockwise turn goes below zero.
            facing = (6 + (turnAccum >> 16)) % 6;
            s.getSprite(spriteIndex).setFrame(facing);
        } else {
            // The attack happens only once the unit is facing the target's tile.
            if (routeIndex >= route.length && target != null) {
                attack(target);
                moving = false;
                return;
            }

            if (moveMode == 1) {
                // progress / segmentLength is the fraction of the segment in 16.16; adding 32768
                // rounds to the nearest pixel.
                offsetX = ((progress / segmentLength) * (deltaX) + 32768) >> 16;
                offsetY = ((progress / segmentLength) * (deltaY) + 32768) >> 16;
            }
            // Moves 1.5 pixels per timeScale unit.
            progress += s.timeScale + s.timeScale / 2;
        }
        moving = true;
    }

    //------------------------------------------------------------------------------------------
    // initiate a unit to be killed
    //------------------------------------------------------------------------------------------
    public void die() {
        active = false;
        hit = true;
        killed = true;
        s.removePiece(this);
    }

    //------------------------------------------------------------------------------------------
    // attack another unit; the foe strikes back unless a ranged unit attacks
    // a moving unit that is not adjacent
    //------------------------------------------------------------------------------------------
    public void attack(Unit foe) {
        int d0 = getDefense();
        // Defence is clamped to at least 1 to keep the damage formula positive.
        if (d0 <= 0) {
            d0 = 1; // use this as a safety
        }

        int d1 = foe.getDefense();
        if (d1 <= 0) {
            d1 = 1;
        }

        int w0 = s.randomRange(attackMin, attackMax);
        int w1 = s.randomRange(foe.defenceMin, foe.defenceMax);
        // Fixed point with a scale of 256: the attack roll is raised by defence / 8 and by up to
        // half for remaining energy, then reduced by the defender's roll times its own bonus, and
        // finally rounded.
        int damage = (((w0 * (256 + ((d0 << 8) / 8)) * (256 + ((energy << 8) / (2 * baseSpeed)))) >> 8) - (w1 * (256 + ((d1 << 8) / 8))) + 128) >> 8;

        // Attacking always uses up all of the remaining energy.
        energy = 0;

        // strike
        if (damage > 0) {
            // The damage shown is scaled to eighths of the foe's remaining health, capped at 8.
            s.showDamage(foe, Math.min(8, (((damage << 16) / foe.health) * 8) >> 16));
            foe.health -= damage;
            foe.hit = true;
        }

        if (foe.health <= 0) {
            foe.die();
        } else if (!(moveMode == 0 && foe.moveMode == 1 && !s.isAdjacentStep(tileX, tileY, foe.tileX, foe.tileY))) {
            // counter strike
            w0 = s.randomRange(foe.attackMin, foe.attackMax);
            w1 = s.randomRange(defenceMin, defenceMax);
            // The counter strike has no energy factor.
            damage = ((w0 * (256 + ((d1 << 8) / 8))) - (w1 * (256 + ((d0 << 8) / 8))) + 128) >> 8;

            if (damage > 0) {
                s.showDamage(this, Math.min(8, (((damage << 16) / health) * 8) >> 16));
                health -= damage;
                hit = true;
            }

            if (health <= 0) {
                die();
            }
        }
    }

    //------------------------------------------------------------------------------------------
    //* defence value of the terrain the unit stands on
    //------------------------------------------------------------------------------------------
    public int getDefense() {
        byte terrain = s.mapCells[tileY][tileX];
        // Indexed by defence row and terrain type of the current tile.
        return s.defenceTable[defenceRow][terrain];
    }

    //------------------------------------------------------------------------------------------
    // reset unit state for a new round
    //------------------------------------------------------------------------------------------
    public void reset() {
        energy = baseSpeed;
        hit = false;
        killed = false;
        target = null;
    }

    //------------------------------------------------------------------------------------------
    // determine what the computers next action should be
    //------------------------------------------------------------------------------------------
    public void act() {
        routing = true;
        // The fallback action runs only when the first one does nothing; only the first is limited
        // to reachable targets and energy.
        if (!tryAction(firstAction, true)) {
            tryAction(fallbackAction, false);
        }
        routing = false;
    }

    //------------------------------------------------------------------------------------------
    // try one AI action: action[0] = type, action[1] = energy mode, action[2..5] = parameters;
    // limited keeps the target search to the reachable area and the route to the energy
    //------------------------------------------------------------------------------------------
    private boolean tryAction(int[] action, boolean limited) {
        int budget = getEnergyBudget(action[1]);
        int[] topLeft = new int[2];
        int[] bottomRight = new int[2];
        computeBounds(topLeft, bottomRight, budget);

        boolean acted = false;

        switch (action[0]) {
            case 20: {
                Unit closest;
                if (limited) {
                    closest = s.closestPieceInArea(this, topLeft, bottomRight);
                } else {
                    closest = s.closestPiece(this);
                }
                if (closest != null) {
                    acted = tryMoveTo(closest.tileX, closest.tileY, budget, limited);
                }
                break;
            }
            case 21: {
                Unit weakest;
                if (limited) {
                    weakest = s.weakestPieceInArea(this, topLeft, bottomRight);
                } else {
                    weakest = s.weakestPiece(this);
                }
                if (weakest != null) {
                    acted = tryMoveTo(weakest.tileX, weakest.tileY, budget, limited);
                }
                break;
            }
            case 22: {
                Unit strongest;
                if (limited) {
                    strongest = s.strongestPieceInArea(this, topLeft, bottomRight);
                } else {
                    strongest = s.strongestPiece(this);
                }
                if (strongest != null) {
                    acted = tryMoveTo(strongest.tileX, strongest.tileY, budget, limited);
                }
                break;
            }
            case 23: {
                Unit numbered = s.findPieceById(action[2]);
                if (numbered != null) {
                    acted = tryMoveTo(numbered.tileX, numbered.tileY, budget, limited);
                }
                break;
            }
            case 40: {
                if (!(tileX == action[2] && tileY == action[3])) {
                    acted = tryMoveTo(action[2], action[3], budget, limited);
                }
                break;
            }
            case 41: {
                acted = tryRange(new int[]{
                    action[2], action[3]
                }, new int[]{
                    action[4], action[5]
                }, budget, limited);
                break;
            }
            // A random tile is tried at most three times, and only a tile the unit can enter is
            // chosen.
            case 42: { // random tile, three tries
                for (int i = 0; i < 3; i++) {
                    int randX = s.randomRange(0, s.mapWidth - 1);
                    int randY = s.randomRange(0, s.mapHeight - 1);
                    if (s.canStep(this, randX, randY)) {
                        acted = tryMoveTo(randX, randY, budget, limited);
                        break;
                    }
                }
                break;
            }
            case 60: {
                Unit centre = s.findPieceById(action[2]);
                if (centre != null) {
                    // Targets the area within two tiles of the unit found by its number.
                    acted = tryGroupAttack(new int[]{
                        centre.tileX - 2, centre.tileY - 2
                    }, new int[]{
                        centre.tileX + 2, centre.tileY + 2
                    }, budget, limited);
                }
                break;
            }
            case 61: {
                acted = tryGroupAttack(new int[]{
                    action[2] - 2, action[3] - 2
                }, new int[]{
                    action[2] + 2, action[3] + 2
                }, budget, limited);
                break;
            }
            case 62: {
                acted = tryGroupAttack(new int[]{
                    action[2], action[3]
                },
                        new int[]{
                            action[4], action[5]
                        }, budget, limited);
                break;
            }
        }
        return acted;
    }

    //------------------------------------------------------------------------------------------
    // find a route to the tile and start moving, needed by other actions
    //------------------------------------------------------------------------------------------
    private boolean tryMoveTo(int x, int y, int budget, boolean limited) {
        if (!(x < 0 || x >= s.mapWidth || y < 0 || y >= s.mapHeight)) {
            s.findPath(this, x, y);
            if (s.pathResult == 1) {
                // When limited, a route that costs more than the budget is rejected; otherwise it
                // is cut down to the budget.
                if (!(limited && s.pathCost > budget)) {
                    int steps = s.countReachable(this, budget);
                    setRoute(s.pathPoints, steps);
                    // The view follows only moves that go somewhere or hit a target.
                    if (steps > 0 && (moveMode == 1 || target != null)) {
                        int index = route.length;
                        s.moveCursorTo(route[index - 2], route[index - 1]);
                        s.updateCamera();
                        s.updateCursorSprite();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    //------------------------------------------------------------------------------------------
    // move into a defined range when not already inside it
    //------------------------------------------------------------------------------------------
    private boolean tryRange(int[] top, int[] bottom, int budget, boolean limited) {
        if (!s.inRect(tileX, tileY, top[0], top[1], bottom[0], bottom[1])) {
            int[] destination = new int[2];
            if (s.cheapestCell(this, top[0], top[1], bottom[0], bottom[1], destination) != -1) {
                return tryMoveTo(destination[0], destination[1], budget, limited);
            }
        }
        return false;
    }

    //------------------------------------------------------------------------------------------
    // attack an enemy within a defined range, or move into the range
    //------------------------------------------------------------------------------------------
    private boolean tryGroupAttack(int[] top, int[] bottom, int budget, boolean limited) {
        s.clampToMap(top);
        s.clampToMap(bottom);
        Vector units = new Vector();
        // Attacks when enemies are inside the area, otherwise moves into the area.
        if (s.collectTeamInRect(this, units, top[0], top[1], bottom[0], bottom[1])) {
            Unit closest = s.closestPieceIn(this, units);
            if (closest != null) {
                return tryMoveTo(closest.tileX, closest.tileY, budget, limited);
            }
            return false;
        }
        return tryRange(top, bottom, budget, limited);
    }

    //------------------------------------------------------------------------------------------
    // energy the AI may spend on an action
    //------------------------------------------------------------------------------------------
    private int getEnergyBudget(int mode) {
        // 0 = half, 1 = two thirds, 2 = all, 3 = random part of the energy
        int value = 0;
        switch (mode) {
            case 0:
                // Rounded in 16.16, for example energy 5 gives 3 at half and 3 at two thirds.
                value = (32768 + ((energy << 16) / 2)) >> 16;
                break;
            case 1:
                value = (32768 + ((energy << 16) / 3) * 2) >> 16;
                break;
            case 2:
                value = energy;
                break;
            case 3:
                value = s.randomRange(0, energy);
                break;
        }

        return value;
    }

    //------------------------------------------------------------------------------------------
    // area the unit can reach with the given energy, clamped to the map
    //------------------------------------------------------------------------------------------
    public void computeBounds(int[] topLeft, int[] bottomRight, int max) {
        // The reach in tiles rounds up, for example max 7 with minMoveCost 3 gives 3.
        int reach = max / minMoveCost;
        if (max % minMoveCost > 0) {
            reach++;
        }
        topLeft[0] = tileX - reach;
        topLeft[1] = tileY - reach;
        bottomRight[0] = tileX + reach;
        bottomRight[1] = tileY + reach;
        s.clampToMap(topLeft);
        s.clampToMap(bottomRight);
    }
}
