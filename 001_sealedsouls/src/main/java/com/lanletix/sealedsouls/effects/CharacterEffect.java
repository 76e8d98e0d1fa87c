package com.lanletix.sealedsouls.effects;

import net.minecraft.world.entity.LivingEntity;

/**
 * Базовый класс для дебафов и баффов
 */
public class CharacterEffect {
    private final String id;
    private final String name;
    private int stacks;
    private final int maxStacks;
    private int duration; // в тиках
    private final String color;

    // Для замедления
    private float slowAmount;

    public CharacterEffect(String id, String name, int maxStacks, int duration) {
        this.id = id;
        this.name = name;
        this.maxStacks = maxStacks;
        this.duration = duration;
        this.stacks = 0;
        this.color = getColorForEffect(id);
        this.slowAmount = 0.0f;
    }

    /**
     * Добавить стаки к эффекту
     */
    public void addStacks(int amount) {
        this.stacks = Math.min(this.stacks + amount, this.maxStacks);
        updateSlowAmount();
    }

    /**
     * Установить количество стаков напрямую
     */
    public void setStacks(int stacks) {
        this.stacks = Math.min(stacks, this.maxStacks);
        updateSlowAmount();
    }

    /**
     * Обновить количество замедления в зависимости от стаков
     */
    private void updateSlowAmount() {
        // 10% за стак, максимум 40%
        this.slowAmount = Math.min(0.1f * this.stacks, 0.4f);
    }

    /**
     * Получить текущее количество стаков
     */
    public int getStacks() {
        return this.stacks;
    }

    /**
     * Получить максимальное количество стаков
     */
    public int getMaxStacks() {
        return this.maxStacks;
    }

    /**
     * Получить ID эффекта
     */
    public String getId() {
        return this.id;
    }

    /**
     * Получить имя эффекта
     */
    public String getName() {
        return this.name;
    }

    /**
     * Получить оставшуюся длительность в тиках
     */
    public int getDuration() {
        return this.duration;
    }

    /**
     * Установить длительность эффекта
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Уменьшить оставшуюся длительность
     */
    public void tickDuration() {
        if (this.duration > 0) {
            this.duration--;
        }
    }

    /**
     * Проверить, истек ли эффект
     */
    public boolean isExpired() {
        return this.duration <= 0 || this.stacks <= 0;
    }

    /**
     * Получить цвет для эффекта (для визуализации)
     */
    public String getColor() {
        return this.color;
    }

    /**
     * Получить количество замедления
     */
    public float getSlowAmount() {
        return this.slowAmount;
    }

    /**
     * Применить визуальный эффект на сущность
     */
    public void applyVisualEffect(LivingEntity entity) {
        if (entity == null) return;
    }

    /**
     * Удалить визуальный эффект с сущности
     */
    public void removeVisualEffect(LivingEntity entity) {
        if (entity == null) return;
    }

    /**
     * Получить цвет для эффекта по типу
     */
    private String getColorForEffect(String id) {
        return switch (id) {
            case "frost" -> "§b";
            case "blessing" -> "§a";
            case "radiation" -> "§5";
            case "fear" -> "§4";
            default -> "§7";
        };
    }
}
