update t_user set age = :age where id in (:ids)
