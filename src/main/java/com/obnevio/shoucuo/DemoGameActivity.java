package com.obnevio.shoucuo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

public final class DemoGameActivity extends Activity {
    private DemoGameView gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        gameView = new DemoGameView();
        setContentView(gameView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.startRecognitionListener();
    }

    @Override
    protected void onPause() {
        gameView.stopRecognitionListener();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (gameView != null) {
            gameView.stopRecognitionListener();
            gameView.releaseResources();
        }
        super.onDestroy();
    }

    private final class DemoGameView extends View implements RecognitionHub.Listener {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF aimRect = new RectF();
        private final Path trail = new Path();
        private final Deque<String> events = new ArrayDeque<>();
        private Bitmap aimBitmap;
        private boolean listening;
        private float lastX = -1f;
        private float lastY = -1f;
        private String recognitionText = "OpenCV: 等待识别服务";

        DemoGameView() {
            super(DemoGameActivity.this);
            setBackgroundColor(Color.rgb(9, 15, 26));
            aimBitmap = TemplateStore.createDemoTemplate(72);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(Ui.dp(DemoGameActivity.this, 15));
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }

        void startRecognitionListener() {
            if (!listening) {
                RecognitionHub.addListener(this);
                listening = true;
            }
        }

        void stopRecognitionListener() {
            if (listening) {
                RecognitionHub.removeListener(this);
                listening = false;
            }
        }

        void releaseResources() {
            if (aimBitmap != null && !aimBitmap.isRecycled()) {
                aimBitmap.recycle();
            }
            aimBitmap = null;
        }

        @Override
        public void onTarget(AimTarget target) {
            recognitionText = String.format(Locale.ROOT, "OpenCV: 命中 %.1f%% @ (%.1f%%, %.1f%%)",
                    target.score * 100.0, target.x * 100f, target.y * 100f);
            postInvalidateOnAnimation();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(15, 26, 43));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

            paint.setColor(0xFF172A46);
            float groundY = getHeight() * 0.68f;
            canvas.drawRect(0, groundY, getWidth(), getHeight(), paint);
            paint.setColor(0xFF203D5D);
            for (int i = 0; i < 10; i++) {
                float y = groundY + i * (getHeight() - groundY) / 10f;
                canvas.drawRect(0, y, getWidth(), y + 1.5f, paint);
            }
            drawHud(canvas);

            float left = getWidth() * 0.72f;
            float top = getHeight() * 0.34f;
            aimRect.set(left, top, left + aimBitmap.getWidth(), top + aimBitmap.getHeight());
            canvas.drawBitmap(aimBitmap, left, top, null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Ui.dp(DemoGameActivity.this, 1.2f));
            paint.setColor(0x66AF52DE);
            canvas.drawRect(aimRect, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Ui.dp(DemoGameActivity.this, 2));
            paint.setColor(0xFFFFBD59);
            canvas.drawPath(trail, paint);

            if (lastX >= 0 && lastY >= 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x55FFBD59);
                canvas.drawCircle(lastX, lastY, Ui.dp(DemoGameActivity.this, 22), paint);
            }

            textPaint.setTextSize(Ui.dp(DemoGameActivity.this, 15));
            canvas.drawText(recognitionText,
                    Ui.dp(DemoGameActivity.this, 24), Ui.dp(DemoGameActivity.this, 42), textPaint);
            textPaint.setColor(0xFFB7C2DA);
            textPaint.setTextSize(Ui.dp(DemoGameActivity.this, 13));
            canvas.drawText("测试画面：叠加一个 72px 准星模板；触摸轨迹会显示在这里。",
                    Ui.dp(DemoGameActivity.this, 24), Ui.dp(DemoGameActivity.this, 67), textPaint);
            textPaint.setColor(Color.WHITE);
            int y = 100;
            for (String event : events) {
                canvas.drawText(event, Ui.dp(DemoGameActivity.this, 24), Ui.dp(DemoGameActivity.this, y), textPaint);
                y += 22;
            }
        }

        private void drawHud(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x88172135);
            RectF hud = new RectF(getWidth() * 0.04f, getHeight() * 0.12f,
                    getWidth() * 0.34f, getHeight() * 0.34f);
            canvas.drawRoundRect(hud, Ui.dp(DemoGameActivity.this, 18), Ui.dp(DemoGameActivity.this, 18), paint);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(Ui.dp(DemoGameActivity.this, 24));
            canvas.drawText("TRAINING FIELD", hud.left + Ui.dp(DemoGameActivity.this, 20), hud.top + Ui.dp(DemoGameActivity.this, 38), textPaint);
            textPaint.setTextSize(Ui.dp(DemoGameActivity.this, 13));
            textPaint.setColor(0xFFB7C2DA);
            canvas.drawText("136%  RECOIL TEST", hud.left + Ui.dp(DemoGameActivity.this, 20), hud.top + Ui.dp(DemoGameActivity.this, 66), textPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            lastX = event.getX();
            lastY = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    trail.reset();
                    trail.moveTo(lastX, lastY);
                    pushEvent("DOWN p" + event.getPointerId(0) + " " + Math.round(lastX) + "," + Math.round(lastY));
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    pushEvent("POINTER_DOWN p" + event.getPointerId(event.getActionIndex()) + " count=" + event.getPointerCount());
                    break;
                case MotionEvent.ACTION_MOVE:
                    trail.lineTo(lastX, lastY);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    pushEvent("POINTER_UP p" + event.getPointerId(event.getActionIndex()) + " count=" + event.getPointerCount());
                    break;
                case MotionEvent.ACTION_UP:
                    trail.lineTo(lastX, lastY);
                    pushEvent("UP p" + event.getPointerId(0) + " " + Math.round(lastX) + "," + Math.round(lastY));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    pushEvent("CANCEL");
                    break;
                default:
                    break;
            }
            invalidate();
            return true;
        }

        private void pushEvent(String value) {
            events.addFirst(value);
            while (events.size() > 7) {
                events.removeLast();
            }
        }
    }
}
