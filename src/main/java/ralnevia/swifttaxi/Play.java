/*
 * Runs a sliding-tile taxi puzzle as a custom View. The board is a 6x6 grid: its outer ring holds
 * fixed border tiles, and its inner 4x4 holds fifteen shuffled road tiles and one hole, which
 * touch drags and trackball rolls shift through moveTrack. The inner Taxi is driven one tile at a
 * time by TimedWork. doWork animates each step as a quarter-turn about a tile corner or a straight
 * slide, and workEnded moves to the next cell, asks computeRotationCenter how to cross it, and
 * chains the next tile's work. Running off the road costs a tire or ends the game, and passengers
 * are picked up and delivered at the eight border slots. doWork, moveTrack and onDraw all lock
 * Options.prefs so the tiles, the taxi and the picture change together, and startLevel relies on
 * the objectives and stopwatch built in create.
 */
package ralnevia.swifttaxi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class Play extends View implements GestureDetector.OnGestureListener {
    /**
     * Replaced by each startLevel; onDraw synchronizes on whichever instance is current while
     * drawing the grid.
     */
    Taxi taxi;
    /**
     * Indexed [row][col], each cell 50 px with the grid drawn from (10,10). Rows and columns 0 and
     * 5 hold the border tiles set in create, and the four corner cells stay null. Rows and columns
     * 1 to 4 hold road tiles; after startLevel exactly one of those cells is null, the hole
     * tracked by emptyX and emptyY.
     */
    Track[][] track = new Track[6][6];
    GestureDetector gesture;
    Random rnd = new Random();
    /**
     * Five sets of fifteen road tile numbers; row level % 5 is used. startLevel shuffles that row
     * in place, and since the array is static the shuffled order carries into later levels and
     * into every Play instance.
     */
    static final int[][] board = { 
        { 1,1,1,1,4,2,3,0,0,0,0,4,4,4,4 }, 
        { 1,1,1,1,4,2,3,0,0,0,0,2,3,4,4 }, 
        { 1,1,1,1,4,2,3,0,0,0,0,2,2,3,3 },
        { 0,0,1,1,4,2,3,5,6,7,8,2,2,3,3 }, 
        { 5,6,7,8,4,2,3,5,6,7,8,2,2,3,3 } };
    /**
     * Column and row of the hole; both stay within 1 to 4.
     */
    int emptyX = 4, emptyY = 4;
    Drawable countdrawable, logo;
    int width, height;
    /**
     * The passenger riding in the taxi, or null. While it is set, start() leaves its drawable
     * where it was moved and onDraw draws it on top.
     */
    Objective pickedUp;
    /**
     * Spare tires, one BitmapDrawable each. A crash removes the last one, and a crash with none
     * left ends the game.
     */
    ArrayList tire = new ArrayList();
    /**
     * count is the number of deliveries drawn beside the person icon; totalTime is shown on the
     * level-cleared panel.
     */
    int level = 0, count = 0, totalTime;
    Stopwatch stopwatch;
    /**
     * One objective per border slot, fixed by array index: 0 and 1 on the top row, 2 and 3 on the
     * upper sides, 4 and 5 on the lower sides, 6 and 7 on the bottom row. Shuffling the array
     * therefore moves houses and passengers between slots.
     */
    Objective[] objs = new Objective[8];
    /**
     * While true, a tap starts the next level and releasing a touch leaves the taxi's step
     * interval alone.
     */
    boolean levelCleared;

    public Play(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        create();
    }

    public Play(Context context, AttributeSet attrs) {
        super(context, attrs);
        create();
    }

    public Play(Context context) {
        super(context);
        create();
    }

    /**
     * Loads the fixed artwork and builds the border ring and the eight objectives; the inner road
     * cells stay null until startLevel fills them.
     */
    void create() {
        try {
            gesture = new GestureDetector(getContext(), this);
        	logo = new BitmapDrawable(getContext().getAssets().open("logo.png"));
        	// This rectangle, (67,360) to (253,435), doubles as the speed-up button tested in
        	// onTouchEvent.
        	logo.setBounds(67, 360, 67+186, 360+75);
            countdrawable = new BitmapDrawable(getContext().getAssets().open("person1.png"));
            countdrawable.setBounds(290, 405, 315, 430);
            stopwatch = new Stopwatch(this, new Point(125, 320));
            taxi = new Taxi();
            // Border tiles use curve numbers 5 to 8. The corner cells are left null, so
            // computeRotationCenter reports a crash for a taxi that reaches one. Tile 7 at [0][2]
            // is the one the Taxi constructor's start state matches.
            track[0][1] = new Track(8, true);
            track[0][2] = new Track(7, true);
            track[0][3] = new Track(8, true);
            track[0][4] = new Track(7, true);
            track[1][0] = new Track(8, true);
            track[2][0] = new Track(5, true);
            track[3][0] = new Track(8, true);
            track[4][0] = new Track(5, true);
            track[1][5] = new Track(7, true);
            track[2][5] = new Track(6, true);
            track[3][5] = new Track(7, true);
            track[4][5] = new Track(6, true);
            track[5][1] = new Track(5, true);
            track[5][2] = new Track(6, true);
            track[5][3] = new Track(5, true);
            track[5][4] = new Track(6, true);
            // Objectives i and i+4 share color i; the first four are houses and the last four are
            // passengers.
            for (int i = 0; i < 4; i++) {
                objs[i] = makeObj(getContext(), i, true);
                objs[i+4] = makeObj(getContext(), i, false);
            }
        } catch (IOException e) {
            Toast.makeText(getContext(), "Error in create "+e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Lets the view take focus in touch mode, so trackball events sent to the focused view
        // reach dispatchTrackballEvent.
        setFocusableInTouchMode(true);
    }

    /**
     * Resets for a level: a new taxi, reshuffled road tiles, every objective back in play and
     * reshuffled, a cleared stopwatch and a fresh countdown.
     */
    void startLevel() {
        try {
            // A new Taxi reads the current level for its duration, so the per-tile time drops
            // every five levels.
            taxi = new Taxi();
            // Swaps each position with a random one in the chosen row; the fifteen numbers stay
            // the same and only their order changes.
            for (int i = 0; i < 15; i++) {
                int j = rnd.nextInt(15);
                int temp = board[level % 5][i];
                board[level % 5][i] = board[level % 5][j];
                board[level % 5][j] = temp;
            }
            // Fills the inner grid row by row: i=0 goes to [1][1], i=3 to [1][4], i=4 to [2][1]
            // and i=14 to [4][3], leaving [4][4] for the hole.
            for (int i = 0; i < 15; i++) {
                int r = i / 4 + 1;
                int c = i % 4 + 1;
                track[r][c] = makeTrack(board[level % 5][i]);
            }
            // Needed because a slide in the previous level can have left a tile in [4][4], and the
            // loop above never writes that cell.
            track[4][4] = null;
            emptyX = 4;
            emptyY = 4;
            // Every objective returns, including those picked up or delivered in the previous
            // level.
            for (int i = 0; i < 8; i++) {
                objs[i].gone = false;
            }
            // Shuffling reassigns which objective sits in which border slot; start() then
            // positions each by its new index.
            for (int i = 0; i < 8; i++) {
                int j = rnd.nextInt(8);
                Objective temp = objs[i];
                objs[i] = objs[j];
                objs[j] = temp;
            }
        } catch (IOException e) {
            Toast.makeText(getContext(), "Error in startLevel "+e.getMessage(), Toast.LENGTH_LONG).show();            
        }
        // Runs after the try block, so the stopwatch reset, the layout and the countdown happen
        // even when loading failed. onDraw shows the countdown as 5 - secs.
        stopwatch.reset();
        start();
        taxi.delay = new DelayTimer(Play.this);
    }

    /**
     * Puts each objective's 25x25 drawable inside the border cell whose row and column workEnded
     * checks for that index; for example, index 0 at (60,10) lies in cell [0][1]. The riding
     * passenger is skipped because its drawable was moved toward (124,375).
     */
    void start() {
        if (pickedUp != objs[0])
            objs[0].drawable.setBounds(60, 10, 85, 35);
        if (pickedUp != objs[1])
            objs[1].drawable.setBounds(235, 10, 260, 35);
        if (pickedUp != objs[2])
            objs[2].drawable.setBounds(10, 60, 35, 85);
        if (pickedUp != objs[3])
            objs[3].drawable.setBounds(285, 60, 310, 85);
        if (pickedUp != objs[4])
            objs[4].drawable.setBounds(10, 235, 35, 260);
        if (pickedUp != objs[5])
            objs[5].drawable.setBounds(285, 235, 310, 260);
        if (pickedUp != objs[6])
            objs[6].drawable.setBounds(60, 285, 85, 310);
        if (pickedUp != objs[7])
            objs[7].drawable.setBounds(235, 285, 260, 310);
    }
    
    /**
     * Draws back to front: tires, delivery count, grid tiles, taxi, objectives, the riding
     * passenger, logo, clock and level number, then the cleared panel and the countdown when
     * active.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Same lock as doWork and moveTrack, so a frame never shows a tile shifted without the
        // taxi riding on it, or a taxi drawable half rebuilt.
        synchronized (Options.prefs) {
        canvas.drawColor(Color.BLACK);
        Rect box = new Rect(0, 0, 0, 0);
        // Tires stack in columns of four from the bottom up: i=0 sits at (10,405), i=3 at
        // (10,300), and i=4 starts a new column at (36,405).
        for (int i = 0; i < tire.size(); i++) {
            BitmapDrawable b = (BitmapDrawable) tire.get(i);
            int x = (i / 4) * 26 + 10;
            int y = (3 - i % 4) * 35 + 300;
            b.setBounds(x, y, x + 24, y + 33);
            b.draw(canvas);
        }
        countdrawable.draw(canvas);
        stopwatch.drawNumberRightAligned(count, canvas, 313, 380);
        synchronized (taxi) {
            for (int r = 0; r < 6; r++) {
                for (int c = 0; c < 6; c++) {
                    if (track[r][c] == null)
                        continue;
                    // Cell [r][c] starts at x = c*50+10 and y = r*50+10, so the grid spans 10 to
                    // 310 on both axes; touch handling inverts this as (p-10)/50.
                    box.left = c * 50 + 10;
                    box.right = box.left + 50;
                    box.top = r * 50 + 10;
                    box.bottom = box.top + 50;
                    track[r][c].drawable.setBounds(box);
                    // Alpha is reset each frame because the Drawable keeps the last value set; a
                    // selected tile is drawn at half alpha.
                    track[r][c].drawable.setAlpha(255);
                    if (track[r][c].selected)
                        track[r][c].drawable.setAlpha(128);
                    track[r][c].drawable.draw(canvas);
                }
            }
            taxi.drawable.draw(canvas);
            for (int i = 0; i < 8; i++) {
                if (objs[i].gone == false)
                    objs[i].drawable.draw(canvas);
            }
            // Drawn after the objectives so the riding passenger appears on top.
            if (pickedUp != null)
                pickedUp.drawable.draw(canvas);
            logo.draw(canvas);
        }
        stopwatch.drawTime(canvas);
        Paint paint = new Paint();
        paint.setColor(Color.LTGRAY);
        paint.setTextSize(14);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Level", 25, 15, paint);
        paint.setTextSize(20);
        paint.setColor(Color.YELLOW);
        canvas.drawText(String.valueOf(level+1), 25, 35, paint);
        // A black panel over the middle of the board reports the total time; onSingleTapUp starts
        // the next level from this state.
        if (levelCleared) {
            box = new Rect(60, 60, 260, 260);
            Paint paint1 = new Paint();
            paint1.setColor(Color.BLACK);
            paint1.setStyle(Paint.Style.FILL_AND_STROKE);
            paint1.setStrokeWidth(2);
            canvas.drawRect(box, paint1);
            Paint paint2 = new Paint();
            paint2.setColor(Color.GREEN);
            paint2.setTextSize(20);
            paint2.setAntiAlias(true);
            paint2.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Level "+level+" cleared!", 160, 100, paint2);
            canvas.drawText("Total time:", 160, 130, paint2);
            stopwatch.drawTimeRightAligned(totalTime, canvas, 216, 160, true);
            paint2.setTextSize(14);
            canvas.drawText("Tap screen to start next level", 160, 210, paint2);
        }
        // While a DelayTimer exists, its count is drawn large and translucent as 5 - secs; for
        // example, secs 2 shows 3.
        if (taxi.delay != null) {
            Paint paint1 = new Paint();
            paint1.setColor(Color.RED);
            paint1.setAlpha(128);
            paint1.setTextSize(100);
            paint1.setAntiAlias(true);
            paint1.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(String.valueOf(5-taxi.delay.secs), 160, 160, paint1);
        }
        }
    }

    /**
     * Turns each trackball move into at most one slide. The larger axis wins, and rolls under 0.2
     * units are ignored. The neighbor tile on the side the roll comes from moves into the hole.
     * Example: X = 0.3 with the hole at (4,4) gives x = 1 and moveTrack(3,4), so column 3's tile
     * shifts right and the hole ends at column 3. The emptyX and emptyY tests keep the moved tile
     * inside columns and rows 1 to 4.
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (Math.abs(event.getX()) > Math.abs(event.getY())) {
                if (Math.abs(event.getX()) * 5 < 1)
                    return true;
                int x = (int) (event.getX() * 5);
                if (x > 0 && emptyX > 1) {
                    moveTrack(emptyX - 1, emptyY);
                } else if (x < 0 && emptyX < 4) {
                    moveTrack(emptyX + 1, emptyY);
                }
            } else {
                if (Math.abs(event.getY()) * 5 < 1)
                    return true;
                int y = (int) (event.getY() * 5);
                if (y > 0 && emptyY > 1) {
                    moveTrack(emptyX, emptyY - 1);
                } else if (y < 0 && emptyY < 4) {
                    moveTrack(emptyX, emptyY + 1);
                }
            }
        }
        // The event is consumed even when nothing slides.
        return true;
    }

    /**
     * Every event goes to the GestureDetector first, which handles drags and taps. This method
     * then handles press and release for the highlight and the logo speed-up.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean rc = gesture.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Release clears the highlight set on press.
            for (int r = 1; r < 5; r++) {
                for (int c = 1; c < 5; c++) {
                    if (track[r][c] != null)
                        track[r][c].selected = false;
                }
            }
            // Release also returns the step interval to the base 100 ms, ending a logo speed-up,
            // except on the cleared screen.
            if (!levelCleared && taxi.timer != null)
                taxi.timer.timer.setInterval(taxi.interval);
            postInvalidate();
            // rc is the GestureDetector's result.
            return rc;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Holding a finger on the logo speeds the taxi to a 20 ms step. doWork then keeps
            // halving it, down to 5 ms, while held.
            Rect box = logo.copyBounds();
            if (box.contains(x, y)) {
            	if (taxi.timer != null)
            		taxi.timer.timer.setInterval(20);
            } else {
            	// Integer division maps a pixel to a cell; for example, (75,130) gives column 1,
            	// row 2. Only inner cells 1 to 4 can be highlighted, and a press on the hole
            	// highlights nothing.
            	x = (x - 10) / 50;
            	y = (y - 10) / 50;
            	if (x > 0 && x < 5 && y > 0 && y < 5 && track[y][x] != null) {
            		track[y][x].selected = true;
            		postInvalidate();
            	}
            }
        }
        // For a press this is onDown's true, which the View needs in order to keep receiving the
        // rest of the gesture.
        return rc;
    }

    /**
     * Slides the tile at (x,y), and every tile between it and the hole, one cell toward the hole,
     * leaving the hole at (x,y). Nothing moves unless (x,y) shares the hole's row or column, and
     * callers keep x and y within 1 to 4. Example: hole at (4,2) with x=1, y=2 shifts columns 1 to
     * 3 of row 2 right and sets emptyX to 1.
     */
    void moveTrack(int x, int y) {
        synchronized (Options.prefs) {
            // Starting from the taxi's current box means an unmoved taxi gets the same bounds back
            // at the end.
            Rect box = taxi.drawable.copyBounds();
            if (emptyY == y) {
                if (emptyX < x) {
                    // Tiles right of the hole move left, copied from the hole outward so each cell
                    // is read before it is overwritten.
                    for (int i = emptyX + 1; i <= x; i++) {
                        track[y][i - 1] = track[y][i];
                    }
                    // A taxi on a shifted tile rides along with it. Its grid cell, its pixel
                    // anchors (center, posx/posy) and its drawn box move by one 50 px cell, so the
                    // current animation continues on the moved tile.
                    if (taxi.row == y && taxi.col > emptyX && taxi.col <= x) {
                        taxi.col--;
                        box.left -= 50;
                        box.right -= 50;
                        taxi.center.x -= 50;
                        taxi.posx -= 50;
                    }
                    track[y][x] = null;
                    emptyX = x;
                } else if (emptyX > x) {
                    // Tiles left of the hole move right, again copied starting next to the hole.
                    for (int i = emptyX - 1; i >= x; i--) {
                        track[y][i + 1] = track[y][i];
                    }
                    // Columns x to emptyX-1 are the cells that just shifted right.
                    if (taxi.row == y && taxi.col >= x && taxi.col < emptyX) {
                        taxi.col++;
                        box.left += 50;
                        box.right += 50;
                        taxi.center.x += 50;
                        taxi.posx += 50;
                    }
                    track[y][x] = null;
                    emptyX = x;
                }
            } else if (emptyX == x) {
                if (emptyY < y) {
                    // The column cases mirror the row cases: here tiles below the hole move up,
                    // and a taxi in rows emptyY+1 to y moves up 50 px with them.
                    for (int i = emptyY + 1; i <= y; i++) {
                        track[i - 1][x] = track[i][x];
                    }
                    if (taxi.col == x && taxi.row > emptyY && taxi.row <= y) {
                        taxi.row--;
                        box.top -= 50;
                        box.bottom -= 50;
                        taxi.center.y -= 50;
                        taxi.posy -= 50;
                    }
                    track[y][x] = null;
                    emptyY = y;
                } else if (emptyY > y) {
                    // Tiles above the hole move down, and a taxi in rows y to emptyY-1 rides down
                    // with them.
                    for (int i = emptyY - 1; i >= y; i--) {
                        track[i + 1][x] = track[i][x];
                    }
                    if (taxi.col == x && taxi.row >= y && taxi.row < emptyY) {
                        taxi.row++;
                        box.top += 50;
                        box.bottom += 50;
                        taxi.center.y += 50;
                        taxi.posy += 50;
                    }
                    track[y][x] = null;
                    emptyY = y;
                }
            }
            // Also applied when nothing moved; box is then the original bounds.
            taxi.drawable.setBounds(box);
        }
    }

    /**
     * An inner road tile numbered n, drawn from road<n>.png.
     */
    Track makeTrack(int n) throws IOException {
        return new Track(n);
    }

    Objective makeObj(Context context, int color, boolean house) throws IOException {
        return new Objective(context, color, house);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    /**
     * One grid tile. num selects both its image and the path computeRotationCenter gives it: 0 and
     * 1 are double curves, 2 vertical, 3 horizontal, 4 a crossing, 5 to 8 single curves. selected
     * marks a pressed tile.
     */
    class Track {
        Drawable drawable;
        int num;
        boolean selected;

        Track(int num, boolean border) throws IOException {
        	this.num = num;
            Context context = getContext();
            this.drawable = new BitmapDrawable(context.getAssets().open("border"+num+".png"));
        }
        
        Track(int num) throws IOException {
            this.num = num;
            Context context = getContext();
            this.drawable = new BitmapDrawable(context.getAssets().open("road"+num+".png"));
        }
    }

    /**
     * Drives the car across one tile per TimedWork run of frames steps. row and col name the tile
     * being crossed, and facing gives the heading: 0 east, 1 south, 2 west, 3 north. When rotate
     * is set, the car turns rotationRel degrees around center on a 25 px radius, starting at angle
     * rotationCoords; otherwise it slides by dposx and dposy from posx and posy.
     */
    class Taxi implements TimedWorkListener {
        Rect lastBox;
        TimedWork timer;
        Bitmap bitmap;
        Drawable drawable;
        float posx, posy;
        /**
         * Fixed when the Taxi is built. Integer division gives 4000 ms for levels 0 to 4 and 3000
         * ms for 5 to 9, so 40 or 30 frames at the 100 ms interval.
         */
        int duration = 4000 - level/5*1000;
        int interval = 100;
        /**
         * Every per-step delta divides by this count; for example, 40 frames gives 2.25 degrees or
         * 1.25 px per step.
         */
        int frames = duration/interval;
        float dposx, dposy;
        int row, col;
        int facing;
        boolean rotate = true;
        float rotation, rotationTotal;
        int rotationRel, rotationCoords;
        Point center;
        DelayTimer delay;
        /**
         * Steps left before the next halving while sped up; as a field it persists from tile to
         * tile.
         */
        int accDelayCount = 150;

        /**
         * Starts on border tile [0][2] heading east, with the same center (110,59), +90 turn and
         * start angle 270 that computeRotationCenter sets for tile 7 entered eastward. The first
         * tile therefore needs no setup; angle 270 puts the car at (110,34), the middle of that
         * tile's left edge.
         */
        Taxi() throws IOException {
            bitmap = BitmapFactory.decodeStream(getContext().getAssets().open("taxi0.png"));
            drawable = new BitmapDrawable(bitmap);
    	    drawable.setBounds(100, 25, 100+drawable.getIntrinsicWidth(), 25+drawable.getIntrinsicHeight());
            posx = 100;
            posy = 25;
            lastBox = drawable.copyBounds();
            row = 0;
            col = 2;
            facing = 0;
            rotation = 0;
            rotationRel = 90;
            rotationCoords = 270;
            center = new Point(110, 59);
        }

        /**
         * Schedules one tile's worth of steps; workEnded schedules each tile after that.
         */
        public void start() {
            timer = TimedWork.addWork(this, duration, interval);
        }

        /**
         * Midpoint of the drawn bounds; >> 1 halves the summed edges.
         */
        public Point getCenter() {
            Rect r = drawable.getBounds();
            Point p = new Point();
            p.x = (r.right + r.left) >> 1;
            p.y = (r.bottom + r.top) >> 1;
            return p;
        }
        
        /**
         * Advances one animation step under the shared lock, then asks for a redraw.
         */
        @Override
        public void doWork() {
        	// While sped up (20 ms or less), the interval halves every 150 steps: 20, then 10,
        	// then 5 ms, where it stays.
        	if (timer.timer.getInterval() <= 20 && timer.timer.getInterval() > 5) {
        		accDelayCount--;
        		if (accDelayCount == 0) {
        			timer.timer.setInterval(timer.timer.getInterval() / 2);
        			accDelayCount = 150;
        		}
        	}
            synchronized (Options.prefs) {
                if (rotate) {
                    // Each step turns by rotationRel / frames, for example 90 / 40 = 2.25 degrees,
                    // so the quarter turn finishes on the last frame. rotationTotal is the turn
                    // within this tile, and rotation is the car's heading angle.
                    float rotationDelta = (float) rotationRel / (float) frames;
                    rotationTotal += rotationDelta;
                    rotation += rotationDelta;
                    Matrix m = new Matrix();
                    m.postRotate(rotation);
                    // The bitmap is rotated from the unrotated original every step, so rounding
                    // never builds up; the rotated bitmap's size varies with the angle.
                    drawable = new BitmapDrawable(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false));
                    // Point on the 25 px arc: angle 270 gives (center.x, center.y - 25), and 360
                    // gives (center.x + 25, center.y). Screen y grows downward, so positive angles
                    // turn clockwise.
                    double deltax = 25.0 * Math.cos(Math.toRadians(rotationCoords + rotationTotal));
                    double deltay = 25.0 * Math.sin(Math.toRadians(rotationCoords + rotationTotal));
                    // Half the rotated size is subtracted so the car's middle, not its corner,
                    // stays on the arc as the bitmap size changes.
                    double w = drawable.getIntrinsicWidth() / 2.0;
                    double h = drawable.getIntrinsicHeight() / 2.0;
                    Rect box = drawable.copyBounds();
                    box.left = (int) Math.round(center.x + deltax - w);
                    box.top = (int) Math.round(center.y + deltay - h);
                    box.right = box.left + drawable.getIntrinsicWidth();
                    box.bottom = box.top + drawable.getIntrinsicHeight();
                    drawable.setBounds(box);
                } else {
                    Rect box = drawable.copyBounds();
                    // Straight moves add up in floats and round only for drawing, so 1.25 px steps
                    // still total 50 px over 40 frames.
                    posx += dposx;
                    posy += dposy;
                    box.left = Math.round(posx);
                    box.top = Math.round(posy);
                    box.right = box.left + drawable.getIntrinsicWidth();
                    box.bottom = box.top + drawable.getIntrinsicHeight();
                    drawable.setBounds(box);
                }
            }
            postInvalidate();
        }

        @Override
        public void workStarting() {
        }

        /**
         * Runs after a tile's last step. It moves row and col to the tile being entered, asks
         * computeRotationCenter whether and how to drive it, handles a crash, a pickup or a
         * delivery, then schedules the next tile.
         */
        @Override
        public void workEnded() {
            boolean crash = false;
            int rowsave = row;
            int colsave = col;
            lastBox = drawable.copyBounds();
            if (rotate) {
                // A left turn (-90) exits on the side left of the entry heading; for example,
                // heading east the car leaves north (row-1). facing then steps back one, wrapping
                // -1 to 3.
                switch (rotationRel) {
                case -90:
                    if (facing == 0)
                        row--;
                    else if (facing == 1)
                        col++;
                    else if (facing == 2)
                        row++;
                    else
                        col--;
                    facing--;
                    if (facing == -1)
                        facing = 3;
                    crash = computeRotationCenter();
                    break;
                case 90:
                    // A right turn (+90) exits to the right, for example east to south (row+1),
                    // and facing steps forward, wrapping 4 to 0.
                    if (facing == 0)
                        row++;
                    else if (facing == 1)
                        col--;
                    else if (facing == 2)
                        row--;
                    else
                        col++;
                    facing++;
                    if (facing == 4)
                        facing = 0;
                    crash = computeRotationCenter();
                    break;
                }
            } else {
                // A straight tile keeps the heading and steps one cell along it.
                if (facing == 0)
                    col++;
                else if (facing == 2)
                    col--;
                else if (facing == 1)
                	row++;
                else if (facing == 3)
                	row--;
            	crash = computeRotationCenter();
            }
            // Cleared so the next tile's arc starts exactly at rotationCoords.
            rotationTotal = 0;
            // A crash spends a tire and turns the car around on the tile it just crossed. With no
            // tires left, the game ends here and no further work is scheduled.
            if (crash) {
            	if (tire.size() <= 0) {
                    Options.carstop.start();
                    Options.playing = false;
                    Timer.cancelAll();
                    Options.gameEnd();
                    return;
            	}
                tire.remove(tire.size()-1);
                row = rowsave;
                col = colsave;
                // Turning around adds two to facing (east with west, south with north) and 180 to
                // the heading, then re-plans the saved tile.
                facing = (facing + 2) % 4;
                rotation = (rotation + 180) % 360;
                // If the saved tile can be driven the other way, the car waits out a new countdown
                // with the stopwatch paused. This return schedules no TimedWork, unlike the end of
                // the method.
                if (!computeRotationCenter()) {
                    // doWork never rebuilds the image on a straight tile, so the turned car image
                    // is made here. Facing 0 matches the unrotated bitmap the car starts with, so
                    // facing*90 gives the angle.
                    if (!rotate) {
                        Rect box = drawable.copyBounds();
                        Matrix m = new Matrix();
                        m.postRotate(facing * 90);
                        drawable = new BitmapDrawable(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false));
                        drawable.setBounds(box);
                    }
                    stopwatch.pause();
                    delay = new DelayTimer(Play.this);
                    return;
                }
            }
            // With nobody aboard, entering the border cell of a waiting passenger (not a house,
            // not gone) picks it up: it leaves its slot, a horn plays, and its drawable is sent
            // toward (124,375). Each row and column pair belongs to one slot index, so at most one
            // branch fires.
            if (pickedUp == null) {
                if (row == 0 && col == 1 && !objs[0].gone && !objs[0].house) {
                    pickedUp = objs[0];
                    objs[0].gone = true;
                    Options.carhorn.start();
                    new DestinationMover(Play.this, pickedUp.drawable, 124, 375, 1, false);
                }
                if (row == 0 && col == 4 && !objs[1].gone && !objs[1].house) {
                    pickedUp = objs[1];
                    objs[1].gone = true;
                    Options.carhorn.start();
                    new DestinationMover(Play.this, pickedUp.drawable, 124, 375, 1, false);
                }
                if (row == 1 && col == 0 && !objs[2].gone && !objs[2].house) {
                    pickedUp = objs[2];                    
                    objs[2].gone = true;
                    Options.carhorn.start();
                    new DestinationMover(Play.this, pickedUp.drawable, 124, 375, 1, false);
                }
                if (row == 1 && col == 5 && !objs[3].gone && !objs[3].house) {
                    pickedUp = objs[3];
                    objs[3].gone = true;
                    Options.carhorn.start();
                    new DestinationMover(Play.this, pickedUp.drawable, 124, 375, 1, false);
                }
                if (row == 4 && col == 0 && !objs[4].gone && !objs[4].house) {
                    pickedUp = objs[4];
                    objs[4].gone = true;
                    Options.carhorn.start();
                    new DestinationMover(Play.this, pickedUp.drawable, 124, 375, 1, false);
                }
                if (row == 4 && col == 5 && !objs[5].gone && !objs[5].house) {
                    pickedUp = objs[5];
                    objs[5].gone = true;
                    Options.carhorn.start();
                    new DestinationMover(Play.this, pickedUp.drawable, 124, 375, 1, false);
                }
                if (row == 5 && col == 1 && !objs[6].gone && !objs[6].house) {
                    pickedUp = objs[6];
                    objs[6].gone = true;
                    Options.carhorn.start();
                    new DestinationMover(Play.this, pickedUp.drawable, 124, 375, 1, false);
                }
                if (row == 5 && col == 4 && !objs[7].gone && !objs[7].house) {
                    pickedUp = objs[7];
                    objs[7].gone = true;
                    Options.carhorn.start();
                    new DestinationMover(Play.this, pickedUp.drawable, 124, 375, 1, false);
                }
            } else {
                // With a passenger aboard, entering the house slot of the same color counts a
                // delivery and sends the passenger's drawable to that house's corner; pickedUp is
                // not cleared here.
                if (row == 0 && col == 1 && objs[0].house && objs[0].color == pickedUp.color) {
                    Rect box = objs[0].drawable.copyBounds();
                    Options.cashregister.start();
                    new DestinationMover(Play.this, pickedUp.drawable, box.left, box.top, 1, true);
                    count++;
                }
                if (row == 0 && col == 4 && objs[1].house && objs[1].color == pickedUp.color) {
                    Rect box = objs[1].drawable.copyBounds();
                    Options.cashregister.start();
                    new DestinationMover(Play.this, pickedUp.drawable, box.left, box.top, 1, true);
                    count++;
                }
                if (row == 1 && col == 0 && objs[2].house && objs[2].color == pickedUp.color) {
                    Rect box = objs[2].drawable.copyBounds();
                    Options.cashregister.start();
                    new DestinationMover(Play.this, pickedUp.drawable, box.left, box.top, 1, true);
                    count++;
                }
                if (row == 1 && col == 5 && objs[3].house && objs[3].color == pickedUp.color) {
                    Rect box = objs[3].drawable.copyBounds();
                    Options.cashregister.start();
                    new DestinationMover(Play.this, pickedUp.drawable, box.left, box.top, 1, true);
                    count++;
                }
                if (row == 4 && col == 0 && objs[4].house && objs[4].color == pickedUp.color) {
                    Rect box = objs[4].drawable.copyBounds();
                    Options.cashregister.start();
                    new DestinationMover(Play.this, pickedUp.drawable, box.left, box.top, 1, true);
                    count++;
                }
                if (row == 4 && col == 5 && objs[5].house && objs[5].color == pickedUp.color) {
                    Rect box = objs[5].drawable.copyBounds();
                    Options.cashregister.start();
                    new DestinationMover(Play.this, pickedUp.drawable, box.left, box.top, 1, true);
                    count++;
                }
                if (row == 5 && col == 1 && objs[6].house && objs[6].color == pickedUp.color) {
                    Rect box = objs[6].drawable.copyBounds();
                    Options.cashregister.start();
                    new DestinationMover(Play.this, pickedUp.drawable, box.left, box.top, 1, true);
                    count++;
                }
                if (row == 5 && col == 4 && objs[7].house && objs[7].color == pickedUp.color) {
                    Rect box = objs[7].drawable.copyBounds();
                    Options.cashregister.start();
                    new DestinationMover(Play.this, pickedUp.drawable, box.left, box.top, 1, true);
                    count++;
                }
            }
            // Chains the next tile. When the step interval differs from the base, because the logo
            // is held, the current interval is passed as well for the new work.
            if (interval == timer.timer.getInterval()) {
                timer = TimedWork.addWork(this, duration, interval);
            } else {            
                timer = TimedWork.addWork(this, duration, interval, (int) timer.timer.getInterval());
            }
        }
        
        /**
         * Sets up motion across track[row][col] for the current facing and returns true when the
         * car cannot drive it: the cell is null (the hole or a grid corner), or the tile has no
         * path from that side. Curve tiles set the corner center (left or top edge col*50+10,
         * right or bottom edge (col+1)*50+9), the turn and the start angle. Straight tiles set the
         * per-step slide from the current box; for example, tile 3 entered facing 0 at 40 frames
         * gives dposx 1.25.
         */
        boolean computeRotationCenter() {
            boolean crash = false;
            Rect box = drawable.copyBounds();
            if (track[row][col] == null) {
                crash = true;
            } else {
                switch (track[row][col].num) {
                // Two arcs: the top-left corner joins the west and north edges, and the
                // bottom-right corner joins the east and south edges, so every heading fits.
                case 0:
                    rotate = true;
                    if (facing == 0) {
                        center.x = col * 50 + 10;
                        center.y = row * 50 + 10;
                        rotationRel = -90;
                        rotationCoords = 90;
                    } else if (facing == 2) {
                        center.x = (col + 1) * 50 + 10 - 1;
                        center.y = (row + 1) * 50 + 10 - 1;
                        rotationRel = -90;
                        rotationCoords = 270;
                    } else if (facing == 1) {
                        center.x = col * 50 + 10;
                        center.y = row * 50 + 10;
                        rotationRel = 90;
                        rotationCoords = 0;
                    } else {
                        center.x = (col + 1) * 50 + 10 - 1;
                        center.y = (row + 1) * 50 + 10 - 1;
                        rotationRel = 90;
                        rotationCoords = 180;
                    }
                    break;
                // Two arcs: the bottom-left corner joins west and south, and the top-right corner
                // joins north and east.
                case 1:
                    rotate = true;
                    if (facing == 0) {
                        center.x = col * 50 + 10;
                        center.y = (row + 1) * 50 + 10 - 1;
                        rotationRel = 90;
                        rotationCoords = 270;
                    } else if (facing == 2) {
                        center.x = (col + 1) * 50 + 10 - 1;
                        center.y = row * 50 + 10;
                        rotationRel = 90;
                        rotationCoords = 90;
                    } else if (facing == 1) {
                        center.x = (col + 1) * 50 + 10 - 1;
                        center.y = row * 50 + 10;
                        rotationRel = -90;
                        rotationCoords = 180;
                    } else {
                        center.x = col * 50 + 10;
                        center.y = (row + 1) * 50 + 10 - 1;
                        rotationRel = -90;
                        rotationCoords = 0;
                    }
                    break;
                // Vertical straight: only south or north headings fit.
                case 2:
                    rotate = false;
                    posx = box.left;
                    posy = box.top;
                    dposx = 0;
                    if (facing == 1) {
                        dposy = 50 / (float) frames;
                    } else if (facing == 3) {
                        dposy = -50 / (float) frames;
                    } else {
                        crash = true;
                    }
                    break;
                // Horizontal straight: only east or west headings fit.
                case 3:
                    rotate = false;
                    posx = box.left;
                    posy = box.top;
                    dposy = 0;
                    if (facing == 0) {
                        dposx = 50 / (float) frames;
                    } else if (facing == 2) {
                        dposx = -50 / (float) frames;
                    } else {
                        crash = true;
                    }
                    break;
                // Crossing: straight on for every heading, never a crash.
                case 4:
                    rotate = false;
                    posx = box.left;
                    posy = box.top;
                    if (facing == 0) {
                        dposx = 50 / (float) frames;
                        dposy = 0;
                    } else if (facing == 2) {
                        dposx = -50 / (float) frames;
                        dposy = 0;
                    } else if (facing == 1) {
                        dposx = 0;
                        dposy = 50 / (float) frames;
                    } else if (facing == 3) {
                        dposx = 0;
                        dposy = -50 / (float) frames;
                    }
                    break;
                // Single arc about the top-right corner joining the north and east edges: heading
                // west turns right to north, and heading south turns left to east.
                case 5:
                    rotate = true;
                    if (facing == 0) {
                        crash = true;
                    } else if (facing == 2) {
                        center.x = (col + 1) * 50 + 10 - 1;
                        center.y = row * 50 + 10;
                        rotationRel = 90;
                        rotationCoords = 90;
                    } else if (facing == 1) {
                        center.x = (col + 1) * 50 + 10 - 1;
                        center.y = row * 50 + 10;
                        rotationRel = -90;
                        rotationCoords = 180;
                    } else {
                        crash = true;
                    }
                    break;
                // Single arc about the top-left corner joining the west and north edges.
                case 6:
                    rotate = true;
                    if (facing == 0) {
                        center.x = col * 50 + 10;
                        center.y = row * 50 + 10;
                        rotationRel = -90;
                        rotationCoords = 90;
                    } else if (facing == 2) {
                        crash = true;
                    } else if (facing == 1) {
                        center.x = col * 50 + 10;
                        center.y = row * 50 + 10;
                        rotationRel = 90;
                        rotationCoords = 0;
                    } else {
                        crash = true;
                    }
                    break;
                // Single arc about the bottom-left corner joining the west and south edges.
                case 7:
                    rotate = true;
                    if (facing == 0) {
                        center.x = col * 50 + 10;
                        center.y = (row + 1) * 50 + 10 - 1;
                        rotationRel = 90;
                        rotationCoords = 270;
                    } else if (facing == 2) {
                        crash = true;
                    } else if (facing == 1) {
                        crash = true;
                    } else {
                        center.x = col * 50 + 10;
                        center.y = (row + 1) * 50 + 10 - 1;
                        rotationRel = -90;
                        rotationCoords = 0;
                    }
                    break;
                // Single arc about the bottom-right corner joining the east and south edges.
                case 8:
                    rotate = true;
                    if (facing == 0) {
                        crash = true;
                    } else if (facing == 2) {
                        center.x = (col + 1) * 50 + 10 - 1;
                        center.y = (row + 1) * 50 + 10 - 1;
                        rotationRel = -90;
                        rotationCoords = 270;
                    } else if (facing == 1) {
                        crash = true;
                    } else {
                        center.x = (col + 1) * 50 + 10 - 1;
                        center.y = (row + 1) * 50 + 10 - 1;
                        rotationRel = 90;
                        rotationCoords = 180;
                    }
                    break;
                }
            }
            return crash;
        }
    }

    /**
     * Returning true keeps the GestureDetector, and through onTouchEvent the View, receiving the
     * gesture after the press.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Picks the tile from the drag's first press point, not its current one, and ignores the drag
     * direction. The first scroll event slides that tile toward the hole; the cell is then the
     * hole, so later events in the same drag change nothing.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean rc = false;
        int x = (int) e1.getX();
        int y = (int) e1.getY();
        x = (x - 10) / 50;
        y = (y - 10) / 50;
        if (x > 0 && x < 5 && y > 0 && y < 5) {
            moveTrack(x, y);
            postInvalidate();
            rc = true;
        }
        return rc;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * A tap on the cleared screen starts the next level; at other times taps change nothing.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (levelCleared) {
            levelCleared = false;
            startLevel();
        }
        return true;
    }
}
